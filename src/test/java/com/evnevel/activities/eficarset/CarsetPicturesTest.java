/*
 * Tests the photo flow for transfer 5003's pickup milestone. The photo screen is reached from the
 * fotos page of CarsetMainActivity, and photos come from TakePictureActivity via
 * PicturesTest.shoot. They are saved under EvneVel/images/carsetSTART_5003 and queued in the local
 * pendientCarsetPictures table. Sending uploads them to the BackOffice and renames them to the
 * server's name. The offline test stops the BackOffice before the screen loads, so no milestone
 * history arrives. It then checks that existing photos still show and that a new photo's number
 * skips names already on disk.
 */
package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.pictures.PicturesTest;
import com.evnevel.activities.pictures.TakePictureActivity;
import com.evnevel.business.eficarset.CarsetPicture;

import evnevel.com.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarsetPicturesTest {

    @Before
    public void setUp() {
        CarsetApp.seed();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A pickup photo is taken for the START milestone, queued in carestPicturesToSend, uploaded and renamed to the server's name. */
    @Test
    public void takesAndSendsMilestonePhotos() throws Exception {
        // Transfer 5003 is on tab 1. Page 2 is the photos page, and at first it shows the
        // no-pickup-photos notice.
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 1, 5003);
        CarsetApp.page(main, 2);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.avisoNoHayFotosRecogidaLayout));
        main.findViewById(R.id.fotosRecogidaLayout).performClick();
        // The started intent is caught and the activity built by hand, so the test can later
        // pause, resume and destroy it.
        Intent intent = CarsetApp.started(CarsetPicturesActivity.class);
        ActivityController<CarsetPicturesActivity> pictures = Robolectric.buildActivity(CarsetPicturesActivity.class, intent).setup();
        // the milestone is known once its history has come and the (empty) grid is shown
        Host.waitFor(() -> CarsetApp.visible(pictures.get(), R.id.emptyTextView));
        pictures.get().onClickTakePicture(null);

        PicturesTest.shoot(Host.next(TakePictureActivity.class));
        File dir = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/carsetSTART_5003");
        // The first photo of a milestone is named after the transfer and its sequence number,
        // starting at 1.
        Host.waitFor(() -> new File(dir, "5003_1.jpg").exists());
        List<CarsetPicture> queued = Global.business().localDB.pendientCarsetPictures.selectAll();
        assertEquals(1, queued.size());
        // The queued photo already carries the START milestone's history id 9031, because that
        // history loaded before the photo was taken.
        assertEquals(9031, queued.get(0).idHistorico);
        assertEquals("START", queued.get(0).hitoStatus);

        // Pausing and resuming reloads the screen, which then shows the queued photo and the send
        // button.
        pictures.pause().resume();
        Host.waitFor(() -> CarsetApp.visible(pictures.get(), R.id.btnSendPicture));
        GridView grid = pictures.get().findViewById(R.id.pictureGrid);
        Host.waitFor(() -> grid.getChildCount() == 1);
        // a send the server does not take says so and keeps the photo queued
        BackOffice.stop();
        pictures.get().onClickSend(null);
        Host.waitFor(() -> "Hubo un error en el servidor. Inténtelo más tarde.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Global.business().localDB.pendientCarsetPictures.selectAll().size());
        BackOffice.start();
        // once sent, the screen stays open and shows the photo under its new name
        pictures.get().onClickSend(null);
        // After upload the local file carries the name the server gave it, and the grid's single
        // item is that new path, not a second entry.
        File sent = new File(dir, "5003_9031_4.jpg");
        Host.waitFor(() -> sent.getPath().equals(grid.getAdapter().getItem(0)) && grid.getChildCount() == 1);
        assertFalse(pictures.get().isFinishing());
        // The activity is destroyed before the checks, so the renamed file must survive the
        // screen's teardown.
        pictures.pause().stop().destroy();
        assertTrue(sent.exists());
        assertTrue(BackOffice.carsetFiles(5003, "START").contains(BackOffice.HOST + "/files/carset/5003_9031_4.jpg"));
        assertTrue(BackOffice.file("carset/5003_9031_4.jpg").length > 0);
        // A successful send empties the pending queue.
        assertEquals(Arrays.asList(), Global.business().localDB.pendientCarsetPictures.selectAll());

        // Leaving the page and coming back makes the photos page recount: 1 sent against 7
        // required, with the sent-photos notice visible.
        CarsetApp.page(main, 1);
        CarsetApp.page(main, 2);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.numFotosRecogidaRealizadasLayout));
        assertEquals("1", text(main, R.id.numFotosRecogidaEnviadasTextView));
        assertEquals("7", text(main, R.id.numFotosRecogidaObligatoriasTextView));
        assertTrue(CarsetApp.visible(main, R.id.avisoFotosRecogidaEnviadasLayout));
    }

    /** Offline (no milestone history) the photos are still shown, and a new photo never takes a name still in use. */
    @Test
    public void showsPhotosOfflineAndOverwritesNone() throws Exception {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 1, 5003);
        CarsetApp.page(main, 2);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.avisoNoHayFotosRecogidaLayout));
        // the first of two photos was deleted
        File dir = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/carsetSTART_5003");
        // A directory holding only 5003_2.jpg stands for two photos taken and the first deleted.
        dir.mkdirs();
        File second = new File(dir, "5003_2.jpg");
        Files.write(second.toPath(), new byte[]{1, 2, 3});
        main.findViewById(R.id.fotosRecogidaLayout).performClick();
        Intent intent = CarsetApp.started(CarsetPicturesActivity.class);
        // Stopping the BackOffice before the screen starts means its milestone history never
        // loads.
        BackOffice.stop();
        CarsetPicturesActivity pictures = Host.show(CarsetPicturesActivity.class, intent);
        GridView grid = pictures.findViewById(R.id.pictureGrid);
        // The grid must still list the one file on disk once loading ends, even with no history.
        Host.waitFor(() -> !CarsetApp.visible(pictures, R.id.picsProgressBar) && grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        pictures.onClickTakePicture(null);
        PicturesTest.shoot(Host.next(TakePictureActivity.class));
        // Counting files plus one would give 5003_2.jpg and overwrite it, so the new photo is
        // expected as 5003_3.jpg and the old bytes unchanged.
        Host.waitFor(() -> new File(dir, "5003_3.jpg").exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(second.toPath()));
    }

    private static String text(CarsetMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
