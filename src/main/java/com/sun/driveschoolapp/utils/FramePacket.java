/*
 * Builds pipe-separated command packets from a command name plus the login code and IMEI currently
 * held in Constants, so both must be set before a packet is built. The public builders differ only
 * in their command name and extra fields.
 */
package com.sun.driveschoolapp.utils;

import com.sun.driveschoolapp.Constants;

/**
 * Command strings for the server: $SUN<CMD>|<EmpLoginCode>|<DeviceIMEINumber>|...|#
 */
public class FramePacket {

    private static String frame(String command, String... fields) {
        StringBuilder packet = new StringBuilder("$SUN").append(command).append("|").append(Constants.EmpLoginCode)
                .append("|").append(Constants.DeviceIMEINumber).append("|");
        for (String field : fields) {
            packet.append(field).append("|");
        }
        // Example: cmdACK("7") with code EMP1001 and an empty IMEI gives $SUNFMCACK|EMP1001||7|#.
        return packet.append("#").toString();
    }

    public static String EmployeePhoneGCMKey(String key, String projectNumber) {
        return frame("FMCGCMKEY", key, projectNumber);
    }

    public static String NotificationReply(String reply, String time) {
        // The alert id comes from Constants.notificationID, so it must still hold the alert being
        // answered.
        return frame("FMCTRIPREPLY", Constants.notificationID, reply, time);
    }

    public static String cmdACK(String id) {
        return frame("FMCACK", id);
    }
}
