// Stand-in for ksoap2-android's ServiceConnection (not on Maven Central): the HTTP connection of the last
// HttpTransportSE.call, which SoapRequest disconnects.
package org.ksoap2.transport;

public interface ServiceConnection {

    /**
     * Only disconnect is declared; ksoap2's interface also opens, writes and reads the connection.
     */
    void disconnect();
}
