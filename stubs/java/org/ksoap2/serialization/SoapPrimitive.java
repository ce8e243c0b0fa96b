// Stand-in for ksoap2-android's SoapPrimitive (not on Maven Central): a text value of the reply;
// SoapRequest reads it with toString().
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
