/*
 * Stand-in for ksoap2's SoapFault (ksoap2 is not served by Maven): a SOAP Fault the server answered.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message here joins the code and the string; ksoap2's getMessage gives the
        // faultstring alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
