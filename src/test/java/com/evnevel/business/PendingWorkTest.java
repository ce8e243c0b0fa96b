/*
 * Runs the app's periodic pending work against the back office with the host launched. One test
 * checks that received and deferred services make sounds and that an overdue deferred service is
 * advised again. The other checks that saved pictures are uploaded and their rows removed. Both
 * depend on the host's own timers, so they wait with timeouts instead of calling the work
 * directly.
 */
package com.evnevel.business;

import android.graphics.Bitmap;
import android.os.Environment;

import com.evnevel.Global;
import com.evnevel.business.eficarset.CarsetPicture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PendingWorkTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Every 61 s a received service rings, and a deferred one whose advice time has passed is announced again. */
    @Test
    public void pendingServicesRingAndDeferredOnesAreReminded() {
        Business biz = Global.business();
        BackOffice.assign(1001, Host.IMEI);
        JsonObject doc = JsonParser.parseString(BackOffice.serviceJson(1001)).getAsJsonObject();
        // Service 3008 is a copy of 1001 marked DIFERIDO, and its advice time is already in the
        // past, so its reminder is due on the first cycle.
        doc.addProperty("id", 3008);
        doc.addProperty("deferred", "DIFERIDO");
        doc.addProperty("adviceDateTime", "01/01/2020 10:00:00");
        BackOffice.newService(doc.toString(), Host.IMEI);
        BackOffice.changeState(3008, '1');
        // The history must hold exactly one entry here, so the second entry awaited later can only
        // come from the reminder.
        Host.waitFor(() -> biz.getServices().containsKey(3008) && BackOffice.serviceHistory(3008).size() == 1);
        Host.waitFor(() -> biz.getServices().get(1001).state == ServiceState.received.getValue());

        AtomicInteger sounds = new AtomicInteger();
        // Each MediaPlayer the app creates counts as one sound; the listener is set only after
        // both services have arrived, so sounds made on arrival are not counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        // 70 s leaves room for one full 61 s cycle plus slack.
        Host.waitFor(() -> biz.getServices().get(3008).defferedAdvised, 70);
        Host.waitFor(() -> BackOffice.serviceHistory(3008).size() == 2 && sounds.get() >= 2);
    }

    /** With the preference on, pending service and Carset pictures are uploaded and leave their tables. */
    @Test
    public void pendingPicturesAreUploaded() throws Exception {
        Business biz = Global.business();
        // The upload of pending pictures depends on this preference being on.
        Global.instance.preferences.setAutoUploadPicturesAlways();
        // Counting first keeps the check independent of files the back office already holds for
        // order 5003.
        int carsetBefore = BackOffice.carsetFiles(5003, "START").size();
        new PictureToSend(1001, picture("1001_t9.jpg")).save();
        new CarsetPicture(0, 5003, 9031, "START", picture("5003_t9.jpg")).save();

        Host.waitFor(() -> BackOffice.files("pictures/").contains("pictures/1001_t9.jpg")
                && BackOffice.carsetFiles(5003, "START").size() > carsetBefore, 45);
        Host.waitFor(() -> rows(biz) == 0);
    }

    /**
     * Writes an 8x8 JPEG under external storage so that each saved row points to a real file, and
     * returns its path.
     */
    private static String picture(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/t9");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /**
     * Wraps the checked exception from selectAll so the count can be used inside a waitFor lambda;
     * both tables must be empty for the sum to reach 0.
     */
    private static int rows(Business biz) {
        try {
            return biz.localDB.picturesToSend.selectAll().size() + biz.localDB.pendientCarsetPictures.selectAll().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
