/*
 * Checks the app's outgoing server queue. setUp waits for the first position call and for both
 * bases, so that later calls come from the tests. One test queues a read receipt, an outgoing
 * message and a base download, then checks both their results and the spacing of their calls. The
 * other saves a pending CMessageOut row, restarts the host and expects the message to be sent and
 * its row removed.
 */
package com.evnevel.comunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnevel.Global;
import com.evnevel.business.Business;
import com.evnevel.business.CMessageOut;
import com.evnevel.utils.common.EfiDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ServerQueueTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
        Host.waitFor(() -> !BackOffice.calls("ws_posicion").isEmpty() && Global.business().getBases().size() == 2);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Queued frames go out one at a time and each reply is handled (a single base's too). */
    @Test
    public void queuedFramesAreSentOneByOneAndTheirRepliesHandled() throws Exception {
        Business biz = Global.business();
        int message = BackOffice.sendMessage(Host.IMEI, "confirma");
        // The incoming message must be on the device before its read receipt can be queued.
        Host.waitFor(() -> biz.getIncomingMessages().containsKey(message));
        biz.sendMessage(Host.app(), "desde la cola");
        // Removing base 2 first means its return can only come from this download.
        biz.getBases().remove(2);
        biz.downloadBaseInformation(Host.app(), 2);

        Host.waitFor(() -> biz.getIncomingMessages().get(message).confirmed == 1 && biz.getBases().containsKey(2)
                && BackOffice.messagesFrom(Host.IMEI).contains("desde la cola"));
        assertTrue(BackOffice.messageConfirmed(message));
        assertEquals("Base Madrid Sur", biz.getBases().get(2).nombre);
        List<Long> at = new ArrayList<>();
        // Collects the 'at' stamps of the three queued calls. After sorting, the last three must
        // be at least 900 apart: 1000, 1900, 2800 passes, while 1000, 1500 fails.
        for (String op : new String[]{"ws_msj_leido", "ws_send_msj", "ws_get_base"})
            BackOffice.calls(op).forEach(c -> at.add(Long.parseLong(c.get("at"))));
        Collections.sort(at);
        for (int i = at.size() - 3; i < at.size() - 1; i++)
            assertTrue(at.get(i + 1) - at.get(i) >= 900);
    }

    /** A message left pending in the table is queued again when the app starts. */
    @Test
    public void pendingMessagesAreQueuedAgainAtStartUp() throws Exception {
        // Saved with id 0 before the restart, so only the start-up pass can queue it.
        new CMessageOut(0, EfiDate.formatDateTime(new Date()), "pendiente").save();
        Host.stop();
        Host.launch();
        Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).contains("pendiente"));
        Host.waitFor(() -> pending() == 0);
    }

    /**
     * Wraps selectAll's checked exception so the count fits inside a waitFor lambda.
     */
    private static int pending() {
        try {
            return Global.business().localDB.mensajesPendientes.selectAll().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
