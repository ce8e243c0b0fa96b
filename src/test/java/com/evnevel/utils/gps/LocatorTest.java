/*
 * Runs the app's position loop under Robolectric against the BackOffice server and checks what
 * each ws_posicion poll sends and how the reply's sections land in Business. setUp resets the back
 * office to its seed, assigns services 1001 and 1005 to the host's IMEI, launches the host, and
 * waits until the device holds 1005 and has answered it. Each test then queues work through
 * BackOffice's control-centre calls and triggers sendPosition or waits for the loop. Results are
 * read back through BackOffice.calls, BackOffice.messagesFrom and Business.
 */
package com.evnevel.utils.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.GpsStatus;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.provider.Settings;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.Business;
import com.evnevel.business.ServiceState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import backoffice.BackOffice;
import host.DeviceLocationManager;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

    private static final String IMEI = Host.IMEI;

    @Before
    public void setUp() {
        BackOffice.reset();
        BackOffice.assign(1001, IMEI);
        BackOffice.assign(1005, IMEI);
        Host.launch();
        // Waiting for a status change of 1005 as well as its presence means the app has answered
        // the service, so later polls no longer bring it back.
        Host.waitFor(() -> biz().getServices().containsKey(1005) && !BackOffice.serviceHistory(1005).isEmpty());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static Business biz() {
        return Global.business();
    }

    /**
     * Builds a new service body from the JSON of seed service 1001, with its id removed and the
     * given number set, so the back office gives each call a fresh id.
     */
    private static String service(String number) {
        JsonObject doc = JsonParser.parseString(BackOffice.serviceJson(1001)).getAsJsonObject();
        doc.remove("id");
        doc.addProperty("number", number);
        return doc.toString();
    }

    /** The loop sends the GPS fix and every section of the reply reaches its handler. */
    @Test
    public void pollSendsPositionAndHandsEachSection() {
        Host.fix(40.41, -3.7);
        int newService = BackOffice.newService(service("T9-NEW"), IMEI);
        int toEstimate = BackOffice.offerEstimate(service("T9-EST"), IMEI);
        int message = BackOffice.sendMessage(IMEI, "Hola T9");
        BackOffice.cancel(1005);
        BackOffice.updateService(1001, "{\"vehiclePlate\":\"9999ZZZ\"}");
        BackOffice.setGuard(IMEI, 2);
        BackOffice.setTruck(IMEI, 3, 3);
        BackOffice.requestLogs(IMEI);
        // The expected upload path of the log zip: under the temp directory, dated with today's
        // dd-MM-yyyy, named by the IMEI. Deleting it first means only this poll's log request can
        // make it exist.
        File zip = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/logs-bucket.example/EfiV1Logs/"
                + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "/" + IMEI + ".zip");
        zip.delete();
        // A single send is enough here because every section queued above goes out in the reply to
        // the next poll.
        biz().sendPosition();

        // the reply's parts are handled in turn; the truck and driver come last
        Host.waitFor(() -> biz().getServices().containsKey(newService) && biz().getIncomingMessages().containsKey(message)
                && zip.exists() && biz().userInfo.driver != null && biz().userInfo.driver.startsWith("Pedro"));
        // The fix 40.41, -3.7 must go out as "40.41;N;3.7;W;", where the longitude's minus sign
        // turns into the W.
        assertTrue(BackOffice.calls("ws_posicion").stream().anyMatch(c -> c.get("posicion").equals("40.41;N;3.7;W;")));
        assertEquals(ServiceState.stimate.getValue(), biz().getServices().get(toEstimate).state);
        assertFalse(biz().getServices().containsKey(1005));
        assertEquals("9999ZZZ", biz().getServices().get(1001).vehiclePlate);
        // setGuard(IMEI, 2) is an advanced guard, which the app must read as both guard and
        // advanced guard.
        assertTrue(biz().getGuard() && biz().isGuardAdvanced());
        // Truck id 3 set above is expected to show as a truck text starting with "103".
        assertTrue(biz().userInfo.towtruck, biz().userInfo.towtruck.startsWith("103"));
        assertTrue(biz().userInfo.driver, biz().userInfo.driver.startsWith("Pedro"));
        Host.fix(0, 0);                                             // a fix with no position keeps the last good one
        assertEquals(40.41, biz().getLastValidLatitude(), 0);
    }

    private static int polls() {
        return BackOffice.calls("ws_posicion").size();
    }

    private static long gpsReports() {
        return BackOffice.messagesFrom(IMEI).stream().filter(m -> m.contains("SYSTEM_MSG:00004")).count();
    }

    /** With tracking on, a moving fix is buffered and goes out as trackframes with the next position. */
    @Test
    public void trackingPointsGoOutAsTrackframes() {
        Global.instance.preferences.setTracking(true);
        Host.fix(40.42, -3.71, 12);
        Host.waitFor(() -> BackOffice.calls("ws_posicion").stream()
                .anyMatch(c -> c.get("trackframes").contains("\"latitud\":\"40.42\"")), 40);
        // Once the point has appeared in a trackframe, the TrackingManager list must be empty
        // again.
        assertTrue(TrackingManager.getList().isEmpty());
        // a good send is the last connection, so tracking goes on while sends succeed
        Host.waitFor(() -> biz().getConectionStatus() == EfiActivity.EfiEvent.ALERTA_OK);
        Host.fix(40.44, -3.71, 12);                                 // a later fix reaches the app too
        Host.waitFor(() -> BackOffice.calls("ws_posicion").stream().anyMatch(c -> c.get("posicion").startsWith("40.44;")));
    }

    /** GPS status events, the A-GPS reset after repeated identical fixes, the settings when both providers are off. */
    @Test
    public void gpsHealth() {
        DeviceLocationManager lm = Shadow.extract(Host.app().getSystemService(LocationManager.class));
        lm.sendGpsStatus(GpsStatus.GPS_EVENT_STARTED);
        assertTrue(biz().getGpsEnabled());
        lm.sendGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
        assertFalse(biz().getGpsEnabled());

        // Counts the extra commands already sent, so only those sent by this test's polls are
        // searched for the A-GPS reset.
        int resets = lm.extraCommands().size();
        Host.fix(40.43, -3.7);
        // Sends the same fix at most 8 times and stops as soon as a new extra command appears.
        // Each round waits until the server has seen one more poll, so every send has gone through
        // the loop before the next one.
        for (int i = 0; i < 8 && lm.extraCommands().size() == resets; i++) {
            int n = polls() + 1;
            biz().sendPosition();
            Host.waitFor(() -> polls() >= n);
        }
        assertTrue(lm.extraCommands().subList(resets, lm.extraCommands().size()).contains("gps:delete_aiding_data"));

        long reported = gpsReports();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Turning both providers off must open the location source settings. The loop drains every
        // started activity, since others may have been started before that one.
        Host.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null)
                if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()))
                    return true;
            return false;
        });
        assertFalse(biz().getGpsActive());
        biz().sendPosition();
        // With GPS inactive, a send must make the device report a message containing
        // SYSTEM_MSG:00004. Such messages are counted against the number seen before the providers
        // were switched off.
        Host.waitFor(() -> gpsReports() > reported);
    }

    /** A Gps made before the location permission was granted follows the GPS once it is. */
    @Test
    public void gpsMadeBeforeThePermissionWorksOnceGranted() {
        DeviceLocationManager lm = Shadow.extract(Host.app().getSystemService(LocationManager.class));
        // The permission is denied only while the Gps is constructed and granted before setStatus.
        // So setStatus must start following the GPS without the object being rebuilt.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Gps gps = new Gps(Host.app());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setStatus(Host.app(), true);
        lm.sendGpsStatus(GpsStatus.GPS_EVENT_STARTED);
        assertTrue(gps.getGpsEnabled());
        gps.setStatus(Host.app(), false);
    }

    /** After 120 s without a send (no internet) the alert is raised; the next good send clears it. */
    @Test
    public void missedSendsRaiseTheConnectionAlert() {
        ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. The longer wait leaves room for the
        // 120 s without a send that must pass before the alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.waitFor(() -> Global.instance.evneVelConnectionLost
                && biz().getConectionStatus() == EfiActivity.EfiEvent.ALERTA_DESCONEXION_INTERNET, 150);
        // Putting back the NetworkInfo read before going offline restores the connection the host
        // started with.
        shadowOf(cm).setActiveNetworkInfo(online);
        Host.waitFor(() -> !Global.instance.evneVelConnectionLost);
    }

    /** An unregistered device is marked so, and then polls only every 300 ticks. */
    @Test
    public void unregisteredDeviceStopsPolling() {
        BackOffice.removeDevice(IMEI);
        biz().sendPosition();
        Host.waitFor(() -> !biz().getDeviceRegistered());
        // n is read only after the device is known to be unregistered, so any poll in the next 15
        // s would show up as a change.
        int n = polls();
        long until = System.currentTimeMillis() + 15000;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(n, polls());
    }

    /** A malformed section fails the send; the loop goes on and handles the replies once it is gone. */
    @Test
    public void malformedSectionFailsTheSendAndTheLoopGoesOn() {
        JsonObject bad = JsonParser.parseString(service("T9-BAD")).getAsJsonObject();
        // A text value in the occupants field makes this service's section one the app fails on.
        bad.addProperty("occupants", "muchos");
        int badId = BackOffice.newService(bad.toString(), IMEI);
        int message = BackOffice.sendMessage(IMEI, "tras el error");
        int n = polls();
        biz().sendPosition();
        // Two more polls are awaited: the failing one and at least one after it, which shows the
        // loop keeps running.
        Host.waitFor(() -> polls() >= n + 2);
        assertFalse(biz().getServices().containsKey(badId));
        // The message came in the same reply as the bad service, so it is not handled either while
        // that send fails.
        assertFalse(biz().getIncomingMessages().containsKey(message));
        // Once the bad service is cancelled it no longer blocks the reply, and the queued message
        // gets through.
        BackOffice.cancel(badId);
        Host.waitFor(() -> biz().getIncomingMessages().containsKey(message));
    }
}
