/*
 * Checks Xml.Escape and Xml.deserialize on a position reply shaped as the server sends it;
 * readPositionReply rebuilds the text handling that turns the raw reply into a NewDatas. The reply
 * is escaped whole, and then only the known section markers are turned back into markup. Any <, >
 * or & inside a section body therefore stays escaped and is read back as literal text.
 */
package com.evnevel.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evnevel.comunication.NewDatas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {

    /**
     * The steps of Server.obtainIncomingDatas before its sections are handled.
     */
    private static NewDatas readPositionReply(String datas) throws Exception {
        datas = Xml.Escape(datas);
        for (String section : new String[]{"NSVC", "NMSJ", "NCS", "NPL", "USVC", "NSVCA", "GGASIG"}) {
            datas = datas.replaceAll("&lt;" + section + "&gt;", "<" + section + ">");
            datas = datas.replaceAll("&lt;F" + section + "&gt;", "<F" + section + ">");
        }
        // The NSVCAC section is renamed NSVAC here, which is why the closing-tag loop below lists
        // NSVAC and not NSVCAC.
        datas = datas.replaceAll("&lt;NSVCAC&gt;", "<NSVAC>");
        datas = datas.replaceAll("&lt;FNSVCAC&gt;", "<FNSVAC>");

        // "POST OK 1" and "POST OK 0" are removed before plain "POST OK", so their digit is not
        // left behind in the text.
        datas = datas.replaceAll("POST OK 1", "");
        datas = datas.replaceAll("POST OK 0", "");
        datas = datas.replaceAll("POST OK", "");
        datas = datas.trim();
        datas = "<NewDatas>" + datas + "</NewDatas>";
        for (String section : new String[]{"NSVC", "NMSJ", "NCS", "NPL", "USVC", "NSVCA", "NSVAC", "GGASIG"}) {
            // The reply marks the end of a section with an F-prefixed tag, so <FNSVC> becomes
            // </NSVC>. This relies on the first loop having already turned the escaped markers
            // back into tags.
            datas = datas.replaceAll("<F" + section + ">", "</" + section + ">");
        }
        return (NewDatas) Xml.deserialize(datas, NewDatas.class);
    }

    @Test
    public void readsThePositionReplySections() throws Exception {
        String service = "{\"id\":1001,\"address\":\"C/ Alcalá 100 <bajo> & patio\",\"state\":9}";
        String reply = "POST OK 1"
                + "<NSVC>" + service + "<FNSVC>"
                + "<NMSJ>7~Llame a la central & confirme<FNMSJ>"
                + "<NMSJ>8~Segundo mensaje<FNMSJ>"
                + "<NCS>1002~c<FNCS>"
                + "<NSVCAC>3001~EXP-1~Madrid~Seat~Ibiza~Rojo~1234ABC~600000000~Ana~1~SI~P~MAPFRE<FNSVCAC>";

        NewDatas newDatas = readPositionReply(reply);

        // Text that looked like markup or an entity comes back as it was sent.
        assertEquals(Arrays.asList(service), newDatas.getNsvc());
        assertEquals(Arrays.asList("7~Llame a la central & confirme", "8~Segundo mensaje"), newDatas.getNmsg());
        assertEquals(Arrays.asList("1002~c"), newDatas.getNcs());
        // The NSVCAC body above has 13 fields separated by "~".
        assertEquals(13, newDatas.getSvcac().get(0).split("~").length);
        // Sections that were not sent stay null.
        assertNull(newDatas.getUsvc());
        assertNull(newDatas.getNsvca());
        assertNull(newDatas.getGgasig());
    }

    @Test
    public void escapesTheAmpersandFirst() {
        // The & is escaped to &amp; before < and > are, so the already escaped "&lt;" becomes
        // "&amp;lt;" and does not stay "&lt;".
        assertEquals("a&lt;b&gt; &amp;lt; &amp;", Xml.Escape("a<b> &lt; &"));
    }
}
