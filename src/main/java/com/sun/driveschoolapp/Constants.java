/*
 * Holds mutable static fields that screens, services and tests read and write directly, with no
 * locking and no persistence, so values last only as long as the process. The tests set these
 * fields by hand before starting a screen or service. The key strings name SharedPref entries, and
 * the other statics hold live values, such as the login code and IMEI that FramePacket puts into
 * every command. isEmptyString treats null and whitespace-only text the same way.
 */
package com.sun.driveschoolapp;

import com.google.android.gms.maps.model.LatLng;

/**
 * App-wide state shared by the screens and services, and the keys they store in SharedPref.
 */
public class Constants {

    // SharedPref keys.
    public static final String VersionName = "VersionName";
    /**
     * Each key string equals its constant's own name, so a stored entry is read back under that
     * same name.
     */
    public static final String EmpDeviceImeiNumber = "EmpDeviceImeiNumber";
    public static final String TripType = "TripType";
    public static final String EmpName = "EmpName";
    public static final String DateTime = "DateTime";
    public static final String VehicleNum = "VehicleNum";
    public static final String Vehiclelat = "Vehiclelat";
    public static final String Vehiclelon = "Vehiclelon";
    public static final String HelpDesk = "HelpDesk";
    public static final String DriverNumber = "DriverNumber";
    public static final String DailytripMasterId = "DailytripMasterId";
    public static final String EmpMobileNum = "EmpMobileNum";
    public static final String EmpMailId = "EmpMailId";
    public static final String EmpPrimary_Guardian = "EmpPrimary_Guardian";
    public static final String EmpCompanyName = "EmpCompanyName";
    public static final String Facilitylat = "Facilitylat";
    public static final String Facilitylon = "Facilitylon";
    public static final String ANDROID_VERSION = "ANDROID_VERSION";
    public static final String USER_PASSWORD_LENGTH = "USER_PASSWORD_LENGTH";

    // Sender id sent with the push key.
    public static final String PROJECT_NUMBER = "SchoolApp";

    // "NA" until a login sets the employee's code.
    public static String EmpLoginCode = "NA";
    /**
     * SchoolCode sets this from the typed code, trimmed. The login tests show that whether a
     * mobile number counts as registered depends on it.
     */
    public static String companyid = "";
    public static String EmployeeId = "";
    public static String DeviceIMEINumber = "";

    public static String phoneno = "";
    public static String regmobno = "";
    public static String otp = "";
    public static String pwd = "";
    public static String passwordset = "";
    public static String firmwareversion = "";

    public static String name = "";
    public static String typeoftrip = "";
    public static String datetime = "";
    public static String vehicleno = "";
    public static String lat = "";
    public static String lon = "";
    public static String callHelpDesk = "";
    public static String callDriver = "";
    public static String dailttripmasterid = "";
    public static String employeeMobilenumber = "";
    public static String employeeMailID = "";
    public static String primaryGuardian = "";
    public static String CompanyName = "";
    public static String facility_lat = "";
    public static String facility_lon = "";
    /**
     * Starts as LatLng(0, 0) rather than null, so a read before any position is known still gets a
     * value.
     */
    public static LatLng his_loc = new LatLng(0, 0);

    public static String newdistance = "loading";
    public static String newtimeleft = "loading";
    public static String newvehicleno = "loading";

    public static boolean inLoginScreen;
    public static boolean startVehicleTrak;
    /**
     * Starts true, so code that reads it before any check assumes a connection.
     */
    public static boolean internetAvailable = true;
    public static boolean isWithin100m;
    public static boolean Notification_flag;
    public static int TimerCounter;

    // Push key to send to the server, and whether it still has to be sent.
    public static String GCMRegistrationKey = "";
    public static boolean GCMisNewRegistration;

    // The trip alert the foreground notification shows and answers.
    public static String notificationID = "";
    public static String notificationContext = "";

    public static boolean isEmptyString(String value) {
        // Example: null, "" and "   " all give true, while " a " gives false because trimming
        // leaves one character.
        return value == null || value.trim().length() == 0;
    }
}
