/*
 * Tests device registration and tow-truck/driver assignment by driving the real activities under
 * Robolectric against the in-process BackOffice. Each test starts from a reset BackOffice and ends
 * with Host.stop. Host.launch starts the app, and Host.next picks up the activity it opens. The
 * helpers fill and submit the registration form, open the assignment screen from the configuration
 * screen once its data has loaded, and pick spinner entries by truck number and driver id before
 * pressing "Aceptar".
 */
package com.evnevel.activities.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CDriver;
import com.evnevel.business.CTowTruck;

import evnevel.com.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

/** Registration of an unregistered device, and assignment to a tow truck and driver. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void seed() {
        // Runs before every test, so each test sees the same seeded devices, trucks and drivers,
        // whatever earlier tests registered or assigned.
        BackOffice.reset();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void unregisteredDeviceIsSentToRegistrationAndRegisters() {
        // Removing this device's registration first makes the launch route to AddDeviceActivity
        // instead of the main flow.
        BackOffice.removeDevice(Host.IMEI);
        Host.launch();
        AddDeviceActivity add = Host.next(AddDeviceActivity.class);
        assertEquals("IMEI: " + Host.IMEI, ((TextView) add.findViewById(R.id.textViewColab)).getText().toString());

        submit(add, "gruasdemo", "demo");
        // Registration runs asynchronously, and the activity finishes only on success, so the
        // assertions below wait for that.
        Host.waitFor(add::isFinishing);
        assertTrue(BackOffice.isRegistered(Host.IMEI));
        assertFalse(Global.instance.dispositivoSinAlta);
        assertEquals("gruasdemo", Global.business().getColaboradorName());
    }

    @Test
    public void registrationRefusesAnEmptyFieldAWrongPasswordAndARegisteredDevice() {
        BackOffice.removeDevice(Host.IMEI);
        Host.launch();
        AddDeviceActivity add = Host.next(AddDeviceActivity.class);
        // Both ways of going back are tried and neither may close the screen, because an
        // unregistered device has nowhere to return to.
        add.onBackPressed();
        assertFalse(add.isFinishing());
        add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(add.isFinishing());

        submit(add, "", "demo");
        Host.dialog("Usuario o password vacíos");
        // An empty user is rejected locally: no ws_alta_dispositivo call reaches the BackOffice.
        assertTrue(BackOffice.calls("ws_alta_dispositivo").isEmpty());

        // "GRUASDEMO" with a wrong password is refused by the server, while the same user with
        // "demo" gets past the credential check below, so the user here is matched regardless of
        // case.
        submit(add, "GRUASDEMO", "mala");
        Host.dialog(add.getString(R.string.user_password_error));
        assertFalse(BackOffice.isRegistered(Host.IMEI));

        // Registering the IMEI directly makes the next, otherwise valid, submit fail with the
        // already-exists message, and the screen must stay open.
        BackOffice.registerDevice(Host.IMEI, 1);
        submit(add, "GRUASDEMO", "demo");
        Host.dialog(add.getString(R.string.device_already_exist));
        assertFalse(add.isFinishing());
    }

    @Test
    public void assignsATruckAndDriverFromTheConfiguration() {
        Host.launch();
        AssignDeviceActivity assign = openAssignment();
        // With the BackOffice stopped the first assignment fails and its error dialog is
        // dismissed; the same choice is then repeated once the server is back.
        BackOffice.stop();
        choose(assign, 103, 3);
        Host.dialog(assign.getString(R.string.asignment_error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackOffice.start();
        choose(assign, 103, 3);

        Host.dialog(assign.getString(R.string.asignment_ok));
        // The server now stores truck id 3 and driver id 3 for this device, and the local business
        // object shows the display forms of both.
        assertArrayEquals(new int[]{3, 3}, BackOffice.deviceTruckAndDriver(Host.IMEI));
        assertEquals("103 - 9012GHI", Global.business().getTowTruck());
        assertEquals("Pedro (P03)", Global.business().getDriver());
    }

    @Test
    public void busyTruckIsTakenOverAndItsDriverTold() {
        Host.launch();
        AssignDeviceActivity assign = openAssignment();
        choose(assign, 102, 1);

        // The seed has truck 102 held by DEVICE-B's driver María Ruiz (M02), so the app asks for
        // confirmation before taking it over for Juan (J01).
        Host.dialog("Esta grúa está asignada a María Ruiz (M02)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.dialog(assign.getString(R.string.asignment_ok));
        assertArrayEquals(new int[]{2, 1}, BackOffice.deviceTruckAndDriver(Host.IMEI));
        // Takeover leaves DEVICE-B with truck 0, and a message to the displaced driver is recorded
        // as sent from this device.
        assertEquals(0, BackOffice.deviceTruckAndDriver("DEVICE-B")[0]);
        assertTrue(BackOffice.messagesFrom(Host.IMEI).contains("La grúa que tenía M02 (María Ruiz) ahora está asignada a Juan (J01)"));
    }

    /**
     * Fills both fields and presses the button labelled "Aceptar", so every call goes through the
     * activity's own validation.
     */
    private static void submit(AddDeviceActivity add, String user, String password) {
        ((EditText) add.findViewById(R.id.txtUser)).setText(user);
        ((EditText) add.findViewById(R.id.txtPassword)).setText(password);
        Host.click(add, "Aceptar");
    }

    private static AssignDeviceActivity openAssignment() {
        ConfigurationActivity config = Host.show(ConfigurationActivity.class, new Intent());
        Host.click(config, "Asignar dispositivo");
        AssignDeviceActivity assign = Host.next(AssignDeviceActivity.class);
        // The accept button becomes visible only after the truck and driver lists have loaded, so
        // choose must not run before this.
        Host.waitFor(() -> assign.findViewById(R.id.btnAccept).getVisibility() == View.VISIBLE);
        return assign;
    }

    /**
     * Selects the last matching spinner entry, and a spinner with no match keeps its current
     * selection. For example, truck 103 and driver 3 select the entries whose number and id match,
     * and then the button is pressed.
     */
    private static void choose(AssignDeviceActivity assign, int truckNumber, int driverId) {
        Spinner trucks = assign.findViewById(R.id.sp_tow_truck), drivers = assign.findViewById(R.id.sp_driver);
        for (int i = 0; i < trucks.getCount(); i++)
            if (((CTowTruck) trucks.getItemAtPosition(i)).number == truckNumber)
                trucks.setSelection(i);
        for (int i = 0; i < drivers.getCount(); i++)
            if (((CDriver) drivers.getItemAtPosition(i)).id == driverId)
                drivers.setSelection(i);
        Host.click(assign, "Aceptar");
    }
}
