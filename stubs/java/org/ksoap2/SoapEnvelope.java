// Stand-in for ksoap2-android's SoapEnvelope (not on Maven Central): the SOAP version constant and the
// request/response bodies, as com.evnevel.comunication.SoapRequest uses them.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public int version;
    /** The request, a serialization.SoapObject; written by transport.HttpTransportSE. */
    public Object bodyOut;
    /** The response element, a serialization.SoapObject; set by transport.HttpTransportSE. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
