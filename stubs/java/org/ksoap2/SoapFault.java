// Stand-in for ksoap2-android's SoapFault (not on Maven Central): a SOAP Fault in the reply, thrown by
// transport.HttpTransportSE.call.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message joins code and string; in ksoap2, getMessage() gives the faultstring alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
