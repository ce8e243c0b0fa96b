/*
 * Checks how ELM327 parses adapter replies, by replacing its output and input streams with
 * in-memory ones. A command written to ostr makes its canned reply readable from instr. This lets
 * getErrorCodes and getFreezeFrame run their whole exchange without a device, and Robolectric
 * provides the application context they take.
 */
package com.dallevan.bluetooth.ELM327;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ELM327's reading of trouble codes from the adapter's reply to mode 03, and of the freeze frame from mode 02. */
@RunWith(RobolectricTestRunner.class)
public class ELM327Test {

    /**
     * Builds a fresh ELM327 for each reply, so the assertions share no state.
     */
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

    /**
     * The codes follow the standard two-byte OBD-II layout. In "41 23", the top two bits 01 of
     * 0x41 pick C and the next two bits give 0, so the code is C0123. In the same way, 0x90 gives
     * B1 and 0xC1 gives U0.
     */
    @Test
    public void troubleCodesFromReply() {
        // K-line: echo, "43" and three codes padded with 00 00; each letter group by the code's first hex digit
        assertEquals(Arrays.asList("P0300", "C0123", "B1001", "U0100"),
                read("03\r43 03 00 41 23 00 00 \r43 90 01 C1 00 00 00 \r\r>"));
        // CAN: the leading count byte is dropped
        assertEquals(Arrays.asList("P0420", "P0171"), read("03\r43 02 04 20 01 71 \r\r>"));
        // CAN multi-frame: numbered lines, the first "43" and the number of codes
        assertEquals(Arrays.asList("P0300", "P0420", "P0171", "P0562"),
                read("03\r00E \r0: 43 04 03 00 04 20 \r1: 01 71 05 62 00 00 00 \r\r>"));
        // three codes
        assertEquals(Arrays.asList("P0171", "P0300", "P0420"),
                read("03\r008 \r0: 43 03 01 71 03 00 \r1: 04 20 00 00 00 00 00 \r\r>"));
        // the last line ends on a code
        assertEquals(Arrays.asList("P0300", "P0420", "P0171", "P0562"),
                read("03\r00A \r0: 43 04 03 00 04 20 \r1: 01 71 05 62 \r\r>"));
        // a vehicle without codes
        assertEquals(Arrays.asList("NO DATA"), read("03\rNO DATA\r\r>"));
    }

    @Test
    public void freezeFrameFromReply() {
        Map<String, String> replies = new HashMap<>();
        replies.put("020200", "42 02 00 03 00");    // the frame was stored for P0300
        replies.put("020500", "42 05 00 7B");       // coolant 83 °C
        replies.put("020C00", "42 0C 00 1A F8");    // 1726 rpm
        ELM327 elm = new ELM327();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        elm.ostr = sent;
        // Unlike the stream in read(), this stream answers each new command, because the freeze
        // frame takes one request per PID.
        elm.instr = new InputStream() {
            int answered = 0;
            byte[] reply = {};
            int pos = 0;

            @Override
            public int available() {
                // each command gets its echo, its reply (NO DATA for a PID the frame lacks) and the prompt
                if (sent.size() > answered) {
                    // Only the text written since the last answer is taken, so each command is
                    // matched on its own, and trim drops its "\r".
                    String command = sent.toString().substring(answered).trim().toUpperCase();
                    answered = sent.size();
                    reply = (command + "\r" + replies.getOrDefault(command, "NO DATA") + "\r\r>").getBytes(StandardCharsets.US_ASCII);
                    pos = 0;
                }
                // This returns 0 once the reply has been read, until the next command is written.
                return reply.length - pos;
            }

            @Override
            public int read() {
                return pos < reply.length ? reply[pos++] : -1;
            }
        };
        // By the standard OBD-II formulas, 0x7B - 40 gives 83, and (0x1A * 256 + 0xF8) / 4 = 6904
        // / 4 gives 1726.
        FreezeFrame frame = elm.getFreezeFrame(RuntimeEnvironment.getApplication());
        assertEquals("P0300", frame.getDtcCode());
        // Counting from PID 03, index 2 is PID 05 and index 9 is PID 0C.
        assertEquals(29, frame.pids.size());          // PIDs 03 to 1F
        assertEquals("Temperatura del liquido refrigerante", frame.pids.get(2).getName());
        assertEquals(83, frame.pids.get(2).getValue(), 0);
        assertEquals("Revoluciones por minuto", frame.pids.get(9).getName());
        assertEquals(1726, frame.pids.get(9).getValue(), 0);
    }
}
