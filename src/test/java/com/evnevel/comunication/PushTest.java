/*
 * Feeds push messages and token events straight into NotificationsMessaging, GCMInstanceIdListener
 * and GCMIntentService, all built by Robolectric. It then watches back office calls, posted
 * notifications, the services map and Locator to see each one handled. setUp launches the host,
 * assigns service 1002 and waits for its dialog before building the messaging service, so the
 * tests' own pushes land on a settled main screen. The polling check compares ws_posicion call
 * counts before and after a push.
 */
package com.evnevel.comunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.evnevel.Global;
import com.evnevel.comunication.GCM.GCMInstanceIdListener;
import com.evnevel.comunication.GCM.GCMIntentService;
import com.evnevel.comunication.firebase.NotificationsMessaging;
import com.evnevel.utils.gps.Locator;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private NotificationsMessaging messaging;

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
        // assigned once the main screen is open, so its arrival ends with its dialog and its notification,
        // which a later one replaces
        BackOffice.assign(1002, Host.IMEI);
        Host.dialog("AXA-1002");
        // One service instance is reused for every push within a test.
        messaging = Robolectric.buildService(NotificationsMessaging.class).create().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Each ws_posicion call counts as one poll.
     */
    private static int polls() {
        return BackOffice.calls("ws_posicion").size();
    }

    private void push(String key, String value) {
        // Host.idle lets work posted by the handler run before the caller asserts.
        messaging.onMessageReceived(new RemoteMessage(Collections.singletonMap(key, value)));
        Host.idle();
    }

    /** The instance token is registered with ws_register_fcm_id, push is then active, and a new token is sent too. */
    @Test
    public void tokenIsRegistered() {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Deactivating push first means getPushActive can only become true again through the
        // registration awaited below.
        Locator.deactivatePush();
        Host.waitFor(() -> BackOffice.calls("ws_register_fcm_id").stream().anyMatch(c -> c.get("fcm_id").equals(token))
                && Locator.getPushActive());
        messaging.onNewToken("token-nuevo");
        // No wait comes before this assert, so onNewToken must send the token before it returns.
        assertEquals("token-nuevo", BackOffice.calls("ws_register_fcm_id").get(BackOffice.calls("ws_register_fcm_id").size() - 1).get("fcm_id"));
        int sent = BackOffice.calls("ws_register_fcm_id").size();
        Robolectric.buildService(GCMInstanceIdListener.class).create().get().onTokenRefresh();   // a refreshed token is sent again
        Host.waitFor(() -> BackOffice.calls("ws_register_fcm_id").size() > sent);
    }

    /** Each push reaches its handler; the logs, asked in a JSON notification body, go to the storage stand-in as a zip; anything else polls at once. */
    @Test
    public void pushesReachTheirHandlers() throws Exception {
        // The zip is expected under the temp dir, in a folder for today's dd-MM-yyyy date and
        // named after the device IMEI. Deleting it first stops a file from an earlier run from
        // passing the test.
        File zip = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/logs-bucket.example/EfiV1Logs/"
                + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "/" + Host.IMEI + ".zip");
        zip.delete();
        // A notification-only message: an empty data map and a JSON body whose message asks for
        // the logs.
        messaging.onMessageReceived(new RemoteMessage(Collections.emptyMap(), "{\"message\":\"ENVIA LOS LOGS\"}"));
        Host.waitFor(zip::exists);
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.stream().anyMatch(e -> e.getName().contains("Log")));
        }

        push("contentText", "Ha recibido un servicio carset");
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        Host.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Servicios CARSET".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        // The timeout push names service 1002, which must have left the services map by the time
        // push has idled.
        push("contentText", "TimeOut TripleA-1002");
        assertFalse(Global.business().getServices().containsKey(1002));

        // Waits for one poll and then 4 s more. A poll seen within 5 s of the push therefore
        // follows the push rather than the regular cycle just observed.
        Host.waitFor(Locator::getPushActive);
        int n = polls();
        Host.waitFor(() -> polls() > n);
        long settled = System.currentTimeMillis() + 4000;
        Host.waitFor(() -> System.currentTimeMillis() > settled);
        int m = polls();
        long pushed = System.currentTimeMillis();
        push("contentText", "otra cosa");
        Host.waitFor(() -> polls() > m);
        assertTrue(System.currentTimeMillis() - pushed < 5000);
    }

    /** The GCM path handles the same pushes, and its topic asks the server (ws_check). */
    @Test
    public void gcmTopicChecksTheServer() {
        // The from extra names the server's GCM topic, which is what makes this push ask for
        // ws_check.
        Intent intent = new Intent(Host.app(), GCMIntentService.class).putExtra("from", "/topics/" + Global.serverConfig().GCM_TOPIC);
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        Host.waitFor(() -> !BackOffice.calls("ws_check").isEmpty());
    }
}
