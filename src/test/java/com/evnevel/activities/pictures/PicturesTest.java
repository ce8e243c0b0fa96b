/*
 * Checks the pictures of a service. A JPEG handed to TakePictureActivity's photo callback is saved
 * under EvneVel/images/<service id>/<service id>_<n>.jpg for the current service and queued in
 * picturesToSend. PicturesActivity then lists it through Glide, uploads it to BackOffice and opens
 * it with a view intent. Robolectric's camera shadow must have a camera info registered before
 * camera 0 is opened. The pending helper counts queue rows by file path, and shoot builds a real
 * JPEG to feed the callback.
 */
package com.evnevel.activities.pictures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.bumptech.glide.request.Request;
import com.evnevel.Global;
import com.evnevel.business.ServiceState;
import com.evnevel.activities.services.ServiceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Pictures of a service: taken with the legacy camera, saved, listed with Glide, uploaded, opened. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Before
    public void setUp() {
        // Clears the stub server, so the count of uploaded files starts at zero in each test.
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static int pending(File picture) {
        // Returns how many rows in picturesToSend match this file's path: 1 while waiting to
        // upload, 0 once uploaded. Database errors become AssertionError so the helper can be used
        // inside waitFor lambdas.
        try {
            return Global.business().localDB.picturesToSend.select("path", picture.getPath()).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Every picture taken is queued for its own service: two of service 1, then one of service 10. */
    @Test
    public void everyPictureIsQueuedForItsService() throws Exception {
        // Without a registered camera info, Camera.open(0) has no camera to open in the shadow.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Host.launch();
        BackOffice.newService("{\"id\":1,\"number\":\"MAP-1\",\"company\":\"MAPFRE\"}", Host.IMEI);
        BackOffice.newService("{\"id\":10,\"number\":\"MAP-10\",\"company\":\"MAPFRE\"}", Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().containsKey(1) && Global.business().getServices().containsKey(10));
        TakePictureActivity camera = Host.show(TakePictureActivity.class, new Intent(Host.app(), TakePictureActivity.class).putExtra("carset", false));
        // Each entry gives the service id before the slash and the expected file after it. For
        // example, "1/1_2" is the second picture of service 1, and "10/10_1" starts numbering
        // again for service 10.
        for (String shot : new String[]{"1/1_1", "1/1_2", "10/10_1"}) {
            // The callback saves for whichever service is current, so switching it before each
            // shot decides the folder and the queue row.
            Global.business().currentService = Global.business().getServices().get(Integer.parseInt(shot.split("/")[0]));
            // The three bytes are not an image. This test checks only where each shot is saved and
            // queued.
            camera.photoCallback.onPictureTaken(new byte[]{1, 2, 3}, Camera.open(0));
            File saved = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/" + shot + ".jpg");
            Host.waitFor(saved::exists);
        }
        Host.waitFor(() -> pending(new File(Environment.getExternalStorageDirectory(), "EvneVel/images/10/10_1.jpg")) == 1);
        // Service 1's two shots give two queue rows, which shows the later shot of service 10 did
        // not take over its rows.
        assertEquals(2, Global.business().localDB.picturesToSend.select("idService", "1").size());
    }

    @Test
    public void takeListUploadAndOpen() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Host.launch();
        // The server assigns the id, and the test waits until the app holds the service in the
        // received state.
        int id = BackOffice.newService("{\"number\":\"MAP-16\",\"company\":\"MAPFRE\"}", Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        Global.business().currentService = Global.business().getServices().get(id);
        Host.show(ServiceActivity.class, new Intent(Host.app(), ServiceActivity.class)).onClickPictures(null);
        PicturesActivity pictures = Host.next(PicturesActivity.class);
        // With no pictures yet, the empty-list text is visible.
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.emptyTextView).getVisibility());

        pictures.findViewById(R.id.btnTakePicture).performClick();
        TakePictureActivity camera = Host.next(TakePictureActivity.class);
        // A back-facing camera is registered as id 0, and the screen must open that one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        byte[] jpeg = shoot(camera);
        File saved = new File(Environment.getExternalStorageDirectory(), "EvneVel/images/" + id + "/" + id + "_1.jpg");
        // The first picture of the service is saved as <id>_1.jpg and becomes one pending row.
        Host.waitFor(() -> pending(saved) == 1);

        // listed through Glide
        pictures.onResume();
        GridView grid = pictures.findViewById(R.id.pictureGrid);
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getView(0, null, grid).getTag() instanceof Request);   // the thumbnail is Glide's load

        // an upload the server does not take says so and stays pending
        BackOffice.stop();
        // With the server stopped, the upload shows the server error toast and the row stays
        // pending.
        pictures.onClickSend(null);
        Host.waitFor(() -> "Hubo un error en el servidor. Inténtelo más tarde.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pending(saved));
        BackOffice.start();

        // uploaded to the back office, then no longer pending
        pictures.onClickSend(null);
        // Once uploaded, the server holds exactly one file under pictures/ with the shot's bytes,
        // and the queue row is gone.
        Host.waitFor(() -> "Fotos enviadas correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, BackOffice.files("pictures/").size());
        assertArrayEquals(jpeg, BackOffice.file(BackOffice.files("pictures/").get(0)));
        assertEquals(0, pending(saved));

        // a tap opens it in the picture viewer
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(pictures).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + saved.getPath(), view.getDataString());

        // a picture deleted meanwhile still gets a cell
        assertTrue(saved.delete());
        assertNotNull(grid.getAdapter().getView(0, null, grid));
    }

    /**
     * Robolectric's preview surface holder has no Surface, so the preview never starts: the camera hands its JPEG
     * to the activity's picture callback as the shutter does. Returns the JPEG.
     */
    public static byte[] shoot(TakePictureActivity camera) {
        // A 64x48 blue bitmap compressed at quality 90 gives real JPEG bytes. The same bytes are
        // returned, so the caller can compare them with the uploaded file.
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.photoCallback.onPictureTaken(jpeg.toByteArray(), Camera.open(0));
        return jpeg.toByteArray();
    }
}
