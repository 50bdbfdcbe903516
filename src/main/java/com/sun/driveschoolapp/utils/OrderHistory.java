/*
 * Holds the text of one trip row: trip id, pickup and drop addresses, date, status, shift type and
 * vehicle number. readTrips in the adapter builds one per JSON trip, and getView reads the values
 * back through the getters.
 */
package com.sun.driveschoolapp.utils;

public class OrderHistory {

    String BookingId;

    String TotalCost;

    String PickupPoint;

    String DateTime;
    String DropPoint;

    String shifttype;

    String Status;
    String vehicleno;

    /**
     * The parameter order (id, pickup, drop, date, status, shift type, vehicle) differs from the
     * field order. readTrips passes its JSON values in exactly this order, so reordering the
     * parameters would silently swap columns.
     */
    public OrderHistory(String BookingId,String PickupPoint,String DropPoint, String DateTime, String Status,String shifttype,String vehicleno) {


        this.BookingId = BookingId;

        this.PickupPoint = PickupPoint;

        this.DropPoint = DropPoint;
        this.DateTime = DateTime;
        this.Status = Status;
        this.shifttype=shifttype;
        this.vehicleno=vehicleno;
    }

    /**
     * Every field the adapter reads starts as an empty string. getView's equals checks on
     * getStatus and its text joins therefore see "" rather than null.
     */
    public OrderHistory() {


        this.BookingId = "";

        this.PickupPoint = "";

        this.DropPoint = "";
        this.DateTime = "";
        this.Status = "";
        shifttype = "";

        vehicleno="";
    }



    public String getBookingId() {
        return BookingId;
    }

    public void setBookingId(String bookingId) {
        BookingId = bookingId;
    }





    public String getPickupPoint() {
        return PickupPoint;
    }

    public void setPickupPoint(String PickupPoint) {
        this.PickupPoint = PickupPoint;
    }

    public void setVehicleno(String vehicleno){
        this.vehicleno=vehicleno;
    }

    public String getDropPoint() {
        return DropPoint;
    }

    public void setDropPoint(String DropPoint) {
        this.DropPoint = DropPoint;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String DateTime) {
        this.DateTime = DateTime;
    }

    /**
     * These shift type accessors drop the get/set prefix. getView calls shifttype() to fill the
     * shift label.
     */
    public String shifttype() {
        return shifttype;
    }

    public void shifttype(String shifttype) {
        this.shifttype = shifttype;
    }


    public String getStatus() {
        return Status;
    }
    public String getvehicleno(){
        return vehicleno;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }
}
