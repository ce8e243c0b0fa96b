/*
 * Escapes text for XML content and reads XML into objects with the Simple XML Persister.
 */
package com.evnevel.utils.common;

import org.simpleframework.xml.core.Persister;

public class Xml {

    /**
     * Escapes the ampersand first, then the angle brackets: "a<b & c" gives "a&lt;b &amp; c".
     * Quotes are left as they are.
     */
    public static String Escape(String text) {
        // The order matters: if "&" were escaped last, it would turn the "&lt;" just written into
        // "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the XML with Simple XML into a new object of the given class. Not strict: elements
     * and attributes the class does not declare are skipped. Uses a raw Class, so callers cast the
     * result themselves.
     */
    public static Object deserialize(String xml, Class clase) throws Exception {
        return new Persister().read(clase, xml, false);
    }
}
