// Stand-in for ksoap2-android's SoapSerializationEnvelope (not on Maven Central): holds the request
// SoapObject and answers the reply's value (see transport.HttpTransportSE for the wire form).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Kept for the callers; the wire form does not depend on it. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The value of the reply element's first child (a SoapPrimitive), or null when it has none. */
    public Object getResponse() {
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.getPropertyCount() == 0) {
            return null;
        }
        // With several children this still answers only the first; ksoap2 returns them all
        // together as a list.
        return response.getProperty(0);
    }
}
