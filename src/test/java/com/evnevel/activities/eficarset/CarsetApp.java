/*
 * Shared steps for the Carset tests. They seed the BackOffice with this device under collaborator
 * 1, start the app, open the transfers list, pick a tab and tap a transfer, and turn pages of the
 * transfer screen. The screen is reached in one of two ways: open lets Host.next pick up the
 * started activity, while build drains the started intent itself and builds the activity under the
 * test's control. Both need a list obtained from list() in the same test.
 */
package com.evnevel.activities.eficarset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.business.eficarset.CarsetService;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;
import host.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Carset screens as a Carset collaborator's driver reaches them from the start. */
final class CarsetApp {

    /**
     * Holds only static helpers and has no instances.
     */
    private CarsetApp() {
    }

    /** The seed, with this device belonging to the Carset collaborator (GRUASDEMO, id 1). */
    static void seed() {
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 1);
    }

    /** Launches the app and opens the transfers list from the main screen's Carset button. */
    static CarsetListActivity list() {
        MainActivity main = Host.launch();
        // The Carset button only leads on once the business layer has loaded the collaborator as a
        // Carset one.
        Host.waitFor(() -> Global.business().isColaboradorCarset());
        main.findViewById(R.id.btnEfiCarset).performClick();
        return Host.next(CarsetListActivity.class);
    }

    /** The ids the list shows. */
    static List<Integer> ids(CarsetListActivity list) {
        ListView view = list.findViewById(R.id.lwServices);
        List<Integer> r = new ArrayList<>();
        // Reads the adapter's current contents on each call, so polling ids sees reloads and
        // search filtering.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            r.add(((CarsetService) view.getAdapter().getItem(i)).id);
        return r;
    }

    /** Selects the list's tab, waits for the transfer and taps it. */
    private static void tap(CarsetListActivity list, int tab, int id) {
        ((TabHost) list.findViewById(R.id.carsetListTabHost)).setCurrentTab(tab);
        // Tabs load their transfers asynchronously. The click passes the transfer's position in
        // the current list and uses its id as the row id.
        Host.waitFor(() -> ids(list).contains(id));
        ((ListView) list.findViewById(R.id.lwServices)).performItemClick(null, ids(list).indexOf(id), id);
    }

    /** As tap; returns the transfer's screen once its reports are checked. */
    static CarsetMainActivity open(CarsetListActivity list, int tab, int id) {
        tap(list, tab, id);
        CarsetMainActivity main = Host.next(CarsetMainActivity.class);
        // The WebView becomes visible once the transfer's reports have been checked, so callers
        // can inspect the screen straight away.
        Host.waitFor(() -> main.findViewById(R.id.webViewCarset).getVisibility() == View.VISIBLE);
        return main;
    }

    /** As open, with the screen under the test's control (to recreate or leave it); returns it once built. */
    static ActivityController<CarsetMainActivity> build(CarsetListActivity list, int tab, int id) {
        tap(list, tab, id);
        // The started intent is consumed here, so it is never picked up a second time; setup runs
        // the full create/start/resume sequence.
        return Robolectric.buildActivity(CarsetMainActivity.class, started(CarsetMainActivity.class)).setup();
    }

    /** Shows a page of the transfer's screen (0 info, 1 partes, 2 fotos), which refreshes it. */
    static void page(CarsetMainActivity main, int page) {
        ((CarsetMainViewPager) main.findViewById(R.id.carsetMainViewPager)).setCurrentItem(page, false);
        // Runs pending main-looper work, so the refresh the page change triggers has begun before
        // the caller waits.
        Host.idle();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the app starts an activity of this class and returns its intent (not yet shown). */
    static Intent started(Class<? extends Activity> type) {
        // A one-element array lets the lambda record the intent it finds.
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            Intent i;
            // Drains every started intent on each poll. Intents for other classes are discarded,
            // and the last matching one is kept.
            while ((i = shadowOf(Host.app()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
