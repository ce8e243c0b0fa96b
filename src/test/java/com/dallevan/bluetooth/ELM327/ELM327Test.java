package com.dallevan.bluetooth.ELM327;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ELM327's reading of trouble codes from the adapter's reply to mode 03. */
@RunWith(RobolectricTestRunner.class)
public class ELM327Test {

    private static Object read(String reply) {
        ELM327 elm = new ELM327();
        elm.ostr = new ByteArrayOutputStream();
        elm.instr = new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public synchronized int available() {
                // the reply arrives once the command has been sent
                return elm.ostr.toString().contains("\r") ? super.available() : 0;
            }
        };
        return elm.getErrorCodes(RuntimeEnvironment.getApplication());
    }

    @Test
    public void troubleCodesFromReply() {
        // K-line: echo, "43" and three codes padded with 00 00; each letter group by the code's first hex digit
        assertEquals(Arrays.asList("P0300", "C0123", "B1001", "U0100"),
                read("03\r43 03 00 41 23 00 00 \r43 90 01 C1 00 00 00 \r\r>"));
        // CAN: the leading count byte is dropped
        assertEquals(Arrays.asList("P0420", "P0171"), read("03\r43 02 04 20 01 71 \r\r>"));
        // CAN multi-frame: "43 04" then numbered lines
        assertEquals(Arrays.asList("P0300", "P0420", "P0171", "P0562"),
                read("03\r00E \r0: 43 04 03 00 04 20 \r1: 01 71 05 62 00 00 00 \r\r>"));
        // a vehicle without codes
        assertEquals(Arrays.asList("NO DATA"), read("03\rNO DATA\r\r>"));
    }
}
