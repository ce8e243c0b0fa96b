/*
 * Tests the service list and service deletion against the test back office. It also provides
 * received, awaitReceived, ids and picture to the other service tests. received waits until the
 * centre and the device agree the service has arrived and, when asked, until the device sees it
 * finalized. The tests check the in-progress and finalized filters, search by id, number or plate
 * in any case, opening a row, and deleting one or all finalized services with or without their
 * photo folders.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.IncomingServiceTest.svc;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The service list: in progress and finalized, search, a tap opens the right screen; deleting services and their photos. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 1);
        BackOffice.setTruck(Host.IMEI, 1, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A service the device received; finalized by the centre when asked. */
    static int received(String number, String plate, boolean finalized) {
        // The svc fixture's plate 9999ZZZ is replaced, so each service can be searched by its own
        // plate.
        int id = BackOffice.newService(svc(number, "MAPFRE").replace("9999ZZZ", plate), Host.IMEI);
        awaitReceived(id);
        if (finalized) {
            BackOffice.changeState(id, 'f');
            // The centre's change is not enough; the device must also report the service as
            // finalized.
            Host.waitFor(() -> Global.business().getServices().get(id).state == ServiceState.finalized.getValue());
        }
        return id;
    }

    /** Waits until the back office has the service's received state and the app has its reply. */
    static void awaitReceived(int id) {
        // containsKey is checked before get, so the state check never dereferences a missing
        // service.
        Host.waitFor(() -> "l".equals(BackOffice.serviceState(id)) && Global.business().getServices().containsKey(id)
                && Global.business().getServices().get(id).state == ServiceState.received.getValue());
    }

    static List<Integer> ids(ListView lv) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)                  // the rows the list shows
            r.add(((CService) lv.getItemAtPosition(i)).id);
        return r;
    }

    static File picture(int id) throws Exception {
        // The photo path is external storage /EvneVel/images/<id>/foto1.jpg. mkdirs creates the
        // per-service folder, which deletion is expected to remove whole.
        File f = new File(Environment.getExternalStorageDirectory() + "/EvneVel/images/" + id + "/foto1.jpg");
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void listInProgressAndFinalizedSearchAndOpen() throws Exception {
        Host.launch();
        int open = received("MAP-90", "1111AAA", false);
        int done = received("MAP-91", "2222BBB", true);
        ServiceListActivity list = Host.show(ServiceListActivity.class, new Intent(Host.app(), ServiceListActivity.class));
        ListView lv = list.findViewById(R.id.lwServices);
        assertTrue(ids(lv).contains(open));
        assertFalse(ids(lv).contains(done));
        EditText search = list.findViewById(R.id.buscarEditText);
        // The id, the number in lower case and the plate in lower case must each show only the
        // open service; q names the failing query.
        for (String q : new String[]{"" + open, "map-90", "1111aaa"}) {
            search.setText(q);
            assertEquals(q, List.of(open), ids(lv));
        }
        // The finalized service's plate matches nothing while the in-progress filter is active.
        search.setText("2222BBB");
        assertTrue(ids(lv).isEmpty());
        list.onClickFinalizados(null);
        assertTrue(ids(lv).contains(done));
        assertFalse(ids(lv).contains(open));
        // The row is found by the finalized service's position in the filtered list, and tapping
        // it must make that service current.
        lv.performItemClick(null, ids(lv).indexOf(done), 0);
        Host.next(ServiceActivity.class);
        assertEquals(done, Global.business().currentService.id);
    }

    @Test
    public void deleteServicesWithOrWithoutTheirPhotos() throws Exception {
        Host.launch();
        int keepPhotos = received("MAP-92", "3333CCC", true);
        int done = received("MAP-93", "4444DDD", true);
        File kept = picture(keepPhotos), gone = picture(done);

        Global.business().currentService = Global.business().getServices().get(keepPhotos);
        ServiceActivity hub = Host.show(ServiceActivity.class, new Intent(Host.app(), ServiceActivity.class));
        hub.onClickRemoveService(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView photos = d.getListView();                           // untick "Eliminar fotos asociadas", shown ticked
        // Clicking the first row with its own view toggles the photo option in the multi-choice
        // dialog.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(hub.isFinishing());
        assertFalse(Global.business().getServices().containsKey(keepPhotos));
        assertNull(Global.business().localDB.servicios.select(keepPhotos));
        // With the option unticked, the service is gone from memory and the database, but its
        // photo file stays.
        assertTrue(kept.exists());

        ServiceListActivity list = Host.show(ServiceListActivity.class, new Intent(Host.app(), ServiceListActivity.class));
        list.onClickFinalizados(null);
        list.onClickBorrar(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // "Todos"
        Host.idle();
        // After choosing the scope, a second dialog must be confirmed before anything is deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(Global.business().getServices().containsKey(done));
        assertNull(Global.business().localDB.servicios.select(done));
        // The whole per-service folder is removed, not only the photo file.
        assertFalse(gone.getParentFile().exists());
        assertTrue(ids(list.findViewById(R.id.lwServices)).isEmpty());
    }
}
