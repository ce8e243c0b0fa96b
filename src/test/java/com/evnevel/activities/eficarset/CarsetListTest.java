/*
 * Tests the Carset transfers list. The seeded transfers must appear under the right status tab,
 * and the toolbar SearchView filters the current tab in place. A "new Carset service" push
 * received by NotificationsMessaging must post a notification that opens CarsetListActivity and
 * make an already open list reload from the BackOffice. The SearchView is found by a depth-first
 * walk of the decor view, because the tests hold no direct reference to it.
 */
package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.evnevel.comunication.firebase.NotificationsMessaging;
import com.google.firebase.messaging.RemoteMessage;

import evnevel.com.R;

import java.util.Arrays;
import java.util.Collections;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarsetListTest {

    @Before
    public void setUp() {
        CarsetApp.seed();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The tabs list the collaborator's transfers by status; the search narrows the list. */
    @Test
    public void listsTransfersByStatusAndSearches() {
        CarsetListActivity list = CarsetApp.list();
        TabHost tabs = list.findViewById(R.id.carsetListTabHost);
        // Tab 0 lists 5001, 5002 and 5005 in that order, tab 1 lists 5003 and tab 2 lists 5004.
        // Each tab switch triggers a reload, so each check waits.
        Host.waitFor(() -> CarsetApp.ids(list).equals(Arrays.asList(5001, 5002, 5005)));
        tabs.setCurrentTab(1);
        Host.waitFor(() -> CarsetApp.ids(list).equals(Collections.singletonList(5003)));
        tabs.setCurrentTab(2);
        Host.waitFor(() -> CarsetApp.ids(list).equals(Collections.singletonList(5004)));
        tabs.setCurrentTab(0);
        Host.waitFor(() -> CarsetApp.ids(list).size() == 3);
        // The search is read synchronously after setQuery, so filtering happens without any server
        // call. "5002cs" and "CS-500" both match, with results of one and three transfers.
        SearchView search = searchView(list.getWindow().getDecorView());
        search.setQuery("5002cs", false);
        assertEquals(Collections.singletonList(5002), CarsetApp.ids(list));
        search.setQuery("CS-500", false);
        assertEquals(3, CarsetApp.ids(list).size());
        search.setQuery("nada", false);
        // A query with no match shows the empty-list text instead of rows.
        assertTrue(CarsetApp.visible(list, R.id.emptyListAceptadosTextView));
    }

    /** A "new Carset service" push posts a notification that opens the list, and the open list reloads. */
    @Test
    public void newServicePushNotifiesAndReloadsTheList() {
        CarsetListActivity list = CarsetApp.list();
        Host.waitFor(() -> CarsetApp.ids(list).size() == 3);
        // The new order exists on the server before the push arrives, so the reload triggered by
        // the push can find its returned id.
        int id = BackOffice.createCarsetOrder("{\"number\":\"CS-NEW\",\"manual\":0,\"fotos\":7,\"vehicle_plate\":\"9999NEW\","
                + "\"estimated_date_init\":\"2026-01-01T10:00:00Z\",\"estimated_date_end\":\"2026-01-01T12:00:00Z\"}");
        // The service is built by Robolectric and given a message whose contentText data names a
        // new Carset service.
        Robolectric.buildService(NotificationsMessaging.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("contentText", "Ha recibido un servicio carset")));
        // The notification is expected under id 0. Its content intent must target the list
        // activity.
        Notification posted = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Servicios CARSET", shadowOf(posted).getContentTitle());
        assertEquals(CarsetListActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        Host.waitFor(() -> CarsetApp.ids(list).contains(id));
    }

    /**
     * Depth-first search of the view tree that returns the first SearchView found, or null when
     * there is none.
     */
    private static SearchView searchView(View v) {
        if (v instanceof SearchView)
            return (SearchView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView r = searchView(((ViewGroup) v).getChildAt(i));
                if (r != null)
                    return r;
            }
        return null;
    }
}
