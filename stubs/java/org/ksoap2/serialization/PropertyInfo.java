// Stand-in for ksoap2-android's PropertyInfo (not on Maven Central): one named property of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    private final String name;
    private final Object value;

    PropertyInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
