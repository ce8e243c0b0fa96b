/*
 * Tests the transfer screen's state changes against the BackOffice: accept and reject a pending
 * transfer, retry after a failed accept, accept after recreation, and open with no stored
 * transfer. The last test covers pickup (START) and delivery (END). Each needs its report sent
 * through Global.ws() and at least seven photos recorded with photos(). The test then waits until
 * the server shows the status and linked() confirms the pending photos carry the milestone's
 * history id, and assertUniversalNow checks that the milestone date was written in UTC.
 */
package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.evnevel.Global;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.business.eficarset.Hito;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import evnevel.com.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarsetTransferTest {

    /**
     * Local ids for the CarsetPicture rows that photos() saves. JUnit makes a new instance per
     * test, so numbering restarts at 1 in each test.
     */
    private int pictureId;

    @Before
    public void setUp() {
        CarsetApp.seed();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A pending transfer is accepted (PENDANT_CLIENT) with a session ticket, another one rejected. */
    @Test
    public void acceptsAndRejectsPendingTransfers() {
        // The second order is created before the list opens, so it is already listed in tab 0 when
        // the list loads.
        int other = BackOffice.createCarsetOrder("{\"number\":\"CS-REJ\",\"manual\":0,\"fotos\":7}");
        CarsetListActivity list = CarsetApp.list();
        CarsetMainActivity main = CarsetApp.open(list, 0, 5001);
        // A pending transfer offers accept and reject, and not the pickup button.
        assertTrue(CarsetApp.visible(main, R.id.btnAccept) && CarsetApp.visible(main, R.id.btnReject));
        assertFalse(CarsetApp.visible(main, R.id.btnRecogido));
        main.findViewById(R.id.btnAccept).performClick();
        Host.dialog("Traslado aceptado.");
        assertEquals("PENDANT_CLIENT", BackOffice.carsetStatus(5001));
        // Accepting stores a 32-character lowercase hex ticket on the server and updates the
        // locally held transfer too.
        assertTrue(BackOffice.carsetTicket(5001).matches("[0-9a-f]{32}"));
        assertEquals("PENDANT_CLIENT", Global.business().carsetService.status);
        assertFalse(CarsetApp.visible(main, R.id.btnAccept) || CarsetApp.visible(main, R.id.btnRecogido));

        // The first screen is finished, so Host.next picks up the newly opened one.
        main.finish();
        CarsetMainActivity rejected = CarsetApp.open(list, 0, other);
        rejected.findViewById(R.id.btnReject).performClick();
        // Reject shows no dialog, so the test polls the server status instead.
        Host.waitFor(() -> "REJECTED".equals(BackOffice.carsetStatus(other)));
    }

    /** An accept the server does not take is undone and its buttons come back, so it can be sent again. */
    @Test
    public void aFailedAcceptCanBeSentAgain() {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 0, 5001);
        BackOffice.stop();
        main.findViewById(R.id.btnAccept).performClick();
        Host.dialog("Hubo un error en el servidor");
        // The failed accept is rolled back locally to PENDANT, and both buttons return for the
        // retry below.
        assertEquals("PENDANT", Global.business().carsetService.status);
        assertTrue(CarsetApp.visible(main, R.id.btnAccept) && CarsetApp.visible(main, R.id.btnReject));

        BackOffice.start();
        main.findViewById(R.id.btnAccept).performClick();
        Host.dialog("Traslado aceptado.");
        assertEquals("PENDANT_CLIENT", BackOffice.carsetStatus(5001));
    }

    /** The screen recreated by the system (a rotation) shows the transfer again with its pages, and accepts it. */
    @Test
    public void acceptsOnceTheScreenIsRecreated() {
        ActivityController<CarsetMainActivity> screen = CarsetApp.build(CarsetApp.list(), 0, 5001);
        Host.waitFor(() -> CarsetApp.visible(screen.get(), R.id.webViewCarset));
        CarsetApp.page(screen.get(), 1);

        // Recreation destroys and rebuilds the activity, as a rotation would, so screen.get() now
        // returns the new instance.
        screen.recreate();
        CarsetMainActivity main = screen.get();
        Host.waitFor(() -> CarsetApp.visible(main, R.id.webViewCarset) && CarsetApp.visible(main, R.id.btnAccept));
        main.findViewById(R.id.btnAccept).performClick();
        Host.dialog("Traslado aceptado.");
        assertEquals("PENDANT_CLIENT", BackOffice.carsetStatus(5001));
    }

    /** With no transfer stored the screen still opens, with its info page alone. */
    @Test
    public void opensWithNoStoredTransfer() {
        Host.launch();
        // Clearing the stored transfer leaves the screen with only its info page.
        Global.business().carsetService = null;
        CarsetMainActivity main = Host.show(CarsetMainActivity.class, new Intent(Host.app(), CarsetMainActivity.class));
        assertEquals(1, ((CarsetMainViewPager) main.findViewById(R.id.carsetMainViewPager)).getAdapter().getCount());
    }

    /** Pickup and delivery need their report and the required photos; START and END carry universal dates and link the pending photos. */
    @Test
    public void picksUpAndDeliversWithReportAndPhotos() throws Exception {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 0, 5002);
        assertTrue(CarsetApp.visible(main, R.id.btnRecogido));
        main.findViewById(R.id.btnRecogido).performClick();
        // Without a RECOGIDA report, pickup is refused with a toast before any server call.
        assertEquals(main.getString(R.string.estado_incorrecto_parte), ShadowToast.getTextOfLatestToast());

        Global.ws().sendParteCarset("5002", "RECOGIDA", "{\"km\":\"12001\"}");
        // Six photos are one short of the seven required, so the next tap shows the seven-photos
        // notice; the seventh photo is added afterwards.
        photos(5002, "START", 6);
        refresh(main);
        main.findViewById(R.id.btnRecogido).performClick();
        assertEquals(main.getString(R.string.aviso_fotos_carset_7), ShadowToast.getTextOfLatestToast());
        photos(5002, "START", 1);
        main.findViewById(R.id.btnRecogido).performClick();
        // Pickup completes when the server status is START, the seven pending START photos carry
        // that milestone's history id, and the delivery button has appeared.
        Host.waitFor(() -> "START".equals(BackOffice.carsetStatus(5002)) && linked(5002, "START") && CarsetApp.visible(main, R.id.btnEntregado));
        assertUniversalNow(BackOffice.carsetJson(5002), "date_init");

        Global.ws().sendParteCarset("5002", "ENTREGA", "{\"km\":\"12100\"}");
        photos(5002, "END", 7);
        refresh(main);
        main.findViewById(R.id.btnEntregado).performClick();
        // After delivery neither pickup nor delivery is offered.
        Host.waitFor(() -> "END".equals(BackOffice.carsetStatus(5002)) && linked(5002, "END")
                && !CarsetApp.visible(main, R.id.btnEntregado) && !CarsetApp.visible(main, R.id.btnRecogido));
        assertUniversalNow(BackOffice.carsetJson(5002), "date_end");
    }

    /** Photos taken for a milestone not yet on the server, as TakePictureActivity leaves them. */
    private void photos(int id, String status, int n) throws Exception {
        // The directory and file names must match what TakePictureActivity writes, because the app
        // finds photos by these names.
        File dir = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/carset" + status + "_" + id);
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            // Numbering continues from the files already in the directory. For example, six START
            // photos followed by one more gives 5002_7.jpg.
            File f = new File(dir, id + "_" + (dir.list().length + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xd8});
            }
            // Saved with history id -1, since the milestone does not yet exist on the server;
            // linked() waits for this to be replaced.
            new CarsetPicture(++pictureId, id, -1, status, f.getPath()).save();
        }
    }

    /**
     * Turning to the partes page and back to info makes the screen reload the report state and
     * photo counts.
     */
    private static void refresh(CarsetMainActivity main) {
        CarsetApp.page(main, 1);
        CarsetApp.page(main, 0);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.webViewCarset));
    }

    /** Whether every pending photo of the milestone now carries its id on the server. */
    private static boolean linked(int id, String status) {
        try {
            Hito[] hitos = new Gson().fromJson(Global.ws().getServiceCarsetHistoric(id), Hito[].class);
            // -2 is used when the milestone is absent, so it matches neither a linked photo nor
            // the -1 of an unlinked one.
            int hito = -2;
            for (Hito h : hitos)
                if (h.name.equals(status))
                    hito = h.id_historico;
            int n = 0;
            for (CarsetPicture p : Global.business().localDB.pendientCarsetPictures.selectAll())
                if (status.equals(p.hitoStatus) && p.idHistorico == hito)
                    n++;
            // Exactly seven matches are required, which is the number each milestone in the
            // delivery test has queued.
            return n == 7;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The field must parse as a UTC time with a literal Z and lie within two minutes (120000 ms)
     * of now. A local time written with a Z would be off by the zone offset.
     */
    private static void assertUniversalNow(String json, String field) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = f.parse(JsonParser.parseString(json).getAsJsonObject().get(field).getAsString());
        assertTrue(Math.abs(d.getTime() - System.currentTimeMillis()) < 120000);
    }
}
