/*
 * Tests the service hub and the service information screen against the test back office. hub makes
 * a service current, opens the hub and drains start intents already queued on the application, so
 * started afterwards reads only the intent a button sends. Each button's click handler is called
 * directly and checked by the class name of the activity it starts. A service the centre has
 * finalized also shows the delete and finalize-race controls. The information test reads the page
 * loaded into the WebView, then sets a deferred reminder time and checks that it is saved and
 * shown again on reopening.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceListTest.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.activities.ShowErrorsActivity;
import com.evnevel.activities.ShowSavedErrorsActivity;
import com.evnevel.activities.pictures.PicturesActivity;
import com.evnevel.activities.services.damage_part.DamagePartActivity;

import com.google.gson.Gson;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service hub (ServiceActivity) and its buttons; service information (ServiceInfoActivity) and the deferred reminder time. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHubTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        // The device is registered and given a truck here, but the host is launched inside each
        // test.
        BackOffice.registerDevice(Host.IMEI, 1);
        BackOffice.setTruck(Host.IMEI, 1, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    static ServiceActivity hub(int id) {
        Global.business().currentService = Global.business().getServices().get(id);
        ServiceActivity a = Host.show(ServiceActivity.class, new Intent(Host.app(), ServiceActivity.class));
        // Drains every start intent queued so far, so intents from opening the hub don't satisfy
        // later checks.
        while (shadowOf(Host.app()).getNextStartedActivity() != null)
            ;
        return a;
    }

    static String started(Activity a) {
        // Pops the next start intent of that activity; if none was started, getComponent is called
        // on null and the test fails.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubOpensEachScreenOfTheService() throws Exception {
        Host.launch();
        int id = received("MAP-95", "5555EEE", false);
        ServiceActivity a = hub(id);
        assertEquals("Expediente MAP-95", a.getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutBotonBorrar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnFinalizeRace).getVisibility());
        a.onClickInformation(null);
        assertEquals(ServiceInfoActivity.class.getName(), started(a));
        a.onClickStatus(null);
        assertEquals(ServiceStatusActivity.class.getName(), started(a));
        a.onClickPictures(null);
        Intent pictures = shadowOf(a).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), pictures.getComponent().getClassName());
        // The true default means the extra must be present and false for the check to pass.
        assertFalse(pictures.getBooleanExtra("carset", true));
        a.onClickDamage(null);
        assertEquals(DamagePartActivity.class.getName(), started(a));
        a.onClickDiag(null);
        assertEquals(ShowErrorsActivity.class.getName(), started(a));

        // A RACE service is first awaited as received ("l"). The centre then finalizes it, and the
        // hub is opened only once the device sees it finished.
        int race = BackOffice.newService(IncomingServiceTest.svc("RACE-96", "RACE"), Host.IMEI);
        Host.waitFor(() -> "l".equals(BackOffice.serviceState(race)));
        BackOffice.changeState(race, 'f');
        Host.waitFor(() -> Global.business().getServices().get(race).isFinished());
        ServiceActivity b = hub(race);
        assertEquals(View.VISIBLE, b.findViewById(R.id.linearLayoutBotonBorrar).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.btnFinalizeRace).getVisibility());
        b.onClickDiag(null);
        assertEquals(ShowSavedErrorsActivity.class.getName(), started(b));
        b.onClickFinalizeRace(null);
        assertEquals(FinalizeRaceActivity.class.getName(), started(b));
    }

    @Test
    public void informationPageAndDeferredReminderTime() throws Exception {
        Host.launch();
        // Replacing INMEDIATO makes the service deferred, and the reminder pickers are expected to
        // be visible for it.
        int id = BackOffice.newService(IncomingServiceTest.svc("MUT-97", "MUTUA").replace("INMEDIATO", "DIFERIDO"), Host.IMEI);
        ServiceListTest.awaitReceived(id);
        Global.business().currentService = Global.business().getServices().get(id);
        // The quotes, newline and backslashes exercise the escaping of the service JSON into the
        // page's JavaScript string.
        Global.business().currentService.comments = "Llaves en \"recepción\"\nPlanta -1, C:\\";
        ServiceInfoActivity a = Host.show(ServiceInfoActivity.class, new Intent(Host.app(), ServiceInfoActivity.class));
        String page = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("MUT-97"));
        assertFalse(page.contains("JSON_DATOS_SERVICIO"));
        // Cuts the string literal out of the page: 12 is the length of JSON.parse(", and the
        // literal ends before "), b = JSON.parse(.
        String literal = page.substring(page.indexOf("JSON.parse(\"") + 12, page.indexOf("\"), b = JSON.parse("));
        // Dropping one backslash before each escaped character undoes the page escaping, so Gson
        // reads the JSON the script would parse.
        CService shown = new Gson().fromJson(literal.replaceAll("\\\\(.)", "$1"), CService.class);   // the page's string
        assertEquals(Global.business().currentService.comments, shown.comments);
        TimePicker tp = a.findViewById(R.id.timePicker1);
        DatePicker dp = a.findViewById(R.id.datePicker1);
        assertEquals(View.VISIBLE, tp.getVisibility());
        // The month is zero-based, so 4 is May, giving 20/05/2031 in the stored reminder.
        dp.updateDate(2031, 4, 20);
        tp.setCurrentHour(16);
        tp.setCurrentMinute(45);
        a.onClickReturn(null);
        assertTrue(a.isFinishing());
        assertEquals("20/05/2031 16:45:00", Global.business().localDB.servicios.select(id).adviceDateTime);

        // Reopening the screen must show the saved hour, read back from the local database.
        a = Host.show(ServiceInfoActivity.class, new Intent(Host.app(), ServiceInfoActivity.class));
        assertEquals(16, (int) ((TimePicker) a.findViewById(R.id.timePicker1)).getCurrentHour());
        // Drains intents from the reopened screen so started sees only the one from
        // onClickDestine.
        while (shadowOf(Host.app()).getNextStartedActivity() != null)
            ;
        a.onClickDestine(null);
        assertEquals(ServiceDestineInfoActivity.class.getName(), started(a));
    }
}
