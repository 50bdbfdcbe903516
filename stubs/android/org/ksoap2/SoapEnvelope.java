/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by Maven): the SOAP version and the message body,
 * written as XML for HttpTransportSE. Only the members this app calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    protected Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
