/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by Maven): POSTs the envelope to the service
 * URL with its SOAPAction and reads the result (the first element in the response element) or the Fault.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(soapEnvelope.toXml().getBytes("UTF-8"));
            }
            // A Fault comes with status 500, its envelope on the error stream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Element body;
            try (InputStream reply = in) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                body = (Element) factory.newDocumentBuilder().parse(reply)
                        .getElementsByTagNameNS(SoapEnvelope.ENV11, "Body").item(0);
            } catch (Exception e) {
                throw new IOException("Not a SOAP reply: " + e);
            }
            Element answer = firstElement(body);
            if (answer == null) {
                throw new IOException("Empty SOAP body");
            }
            if ("Fault".equals(answer.getLocalName())) {
                throw new SoapFault(text(answer, "faultcode"), text(answer, "faultstring"));
            }
            Element result = firstElement(answer);
            // Only the first result element's text is kept, so a nested result is flattened;
            // ksoap2 builds a SoapObject for it.
            soapEnvelope.setResponse(result == null ? null : result.getTextContent());
        } finally {
            connection.disconnect();
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent();
    }
}
