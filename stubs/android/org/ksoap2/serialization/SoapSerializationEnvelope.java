/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by Maven): writes the request
 * SoapObject as a SOAP 1.1 envelope and holds the result element's text from the reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    // .NET services want the parameters unqualified, in the request element's default namespace: the
    // only form written here.
    public boolean dotNet;
    // Without implicit types each parameter carries its xsi:type.
    public boolean implicitTypes;
    private boolean addAdornments = true;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * Returns a String or null here; ksoap2 returns a SoapPrimitive or SoapObject, and throws the
     * SoapFault the body held.
     */
    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV11)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                .append("<soap:Body><").append(request.name).append(" xmlns=\"").append(request.namespace).append("\"")
                .append(addAdornments ? " id=\"o0\" soap:root=\"1\">" : ">");
        for (PropertyInfo property : request.properties) {
            xml.append("<").append(property.name);
            if (!implicitTypes) {
                // Always xsd:string here, whatever PropertyInfo's type says; ksoap2 derives the
                // xsi:type from that type.
                xml.append(" xsi:type=\"xsd:string\"");
            }
            xml.append(">").append(escape(String.valueOf(property.value))).append("</").append(property.name).append(">");
        }
        return xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
