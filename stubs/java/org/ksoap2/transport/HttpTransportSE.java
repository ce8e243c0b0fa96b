// Stand-in for ksoap2-android's HttpTransportSE (not on Maven Central): a plain SOAP 1.1 client over
// HttpURLConnection, as com.evnevel.comunication.SoapRequest calls it.
//
// Wire form (the back-office stand-in parses exactly this):
//   POST <url>, Content-Type: text/xml; charset=utf-8, SOAPAction: <action as given to call(), no quotes>,
//   connect and read timeout = the timeout given to the constructor (ms). Body in UTF-8, no XML declaration:
//   <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><ns:METHOD xmlns:ns="NAMESPACE"><param>value</param>...</ns:METHOD></soap:Body></soap:Envelope>
//   METHOD and NAMESPACE come from the SoapObject; params in addProperty order, each value String.valueOf(value)
//   XML-escaped (null gives an empty element), no xsi:type.
// Reply:
//   <soap:Envelope ...><soap:Body><ns:METHODResponse><return>TEXT</return></ns:METHODResponse></soap:Body></soap:Envelope>
//   The first element inside Body becomes envelope.bodyIn (a SoapObject whose properties are its child elements,
//   each a SoapPrimitive of its text); getResponse() answers the first one. Prefixes and attributes are not checked.
//   A <Fault> in Body throws org.ksoap2.SoapFault (faultcode, faultstring); a reply without Body throws IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private final String url;
    private final int timeout;
    private HttpURLConnection connection;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] body = requestXml((SoapObject) envelope.bodyOut).getBytes("UTF-8");

        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();

        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        try {
            envelope.bodyIn = parseResponse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Disconnects the connection of the last call(), or nothing before one; ksoap2 instead returns
     * a new connection to the same URL, separate from the one call() used.
     */
    public ServiceConnection getServiceConnection() {
        final HttpURLConnection last = connection;
        return new ServiceConnection() {
            @Override
            public void disconnect() {
                if (last != null) {
                    last.disconnect();
                }
            }
        };
    }

    private static String requestXml(SoapObject request) {
        StringBuilder xml = new StringBuilder();
        xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        xml.append("<ns:").append(request.getName()).append(" xmlns:ns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo property = request.getPropertyInfo(i);
            Object value = property.getValue();
            xml.append('<').append(property.getName()).append('>');
            xml.append(value == null ? "" : escape(String.valueOf(value)));
            xml.append("</").append(property.getName()).append('>');
        }
        xml.append("</ns:").append(request.getName()).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Reads up to Body, then its first element: a Fault is thrown, anything else becomes a SoapObject. */
    private static SoapObject parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);

        boolean inBody = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (!inBody) {
                inBody = "Body".equals(parser.getName());
                continue;
            }
            SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Every child is read as text, so a child holding its own elements makes
                    // nextText() throw XmlPullParserException; ksoap2 reads such a child as a
                    // nested SoapObject.
                    element.addProperty(name, new SoapPrimitive(parser.getNamespace(), name, parser.nextText()));
                }
            }
            if ("Fault".equals(element.getName())) {
                // Only faultcode and faultstring are kept; ksoap2's SoapFault also carries
                // faultactor and detail.
                throw new SoapFault(text(element, "faultcode"), text(element, "faultstring"));
            }
            return element;
        }
        throw new IOException("No SOAP Body in the reply from the server");
    }

    private static String text(SoapObject element, String name) {
        for (int i = 0; i < element.getPropertyCount(); i++) {
            if (name.equals(element.getPropertyInfo(i).getName())) {
                return element.getPropertyInfo(i).getValue().toString();
            }
        }
        return "";
    }
}
