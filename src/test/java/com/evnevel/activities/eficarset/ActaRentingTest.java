/*
 * Tests the renting document (acta) of a delivered transfer. It uses CarsetApp to reach transfer
 * 5004 on the list's third tab and opens its partes page. One test follows the path from that page
 * through ActaRentingActivity's WebView to InsertEmailActivity and a mail recorded by the
 * BackOffice. The other leaves the screen right after tapping, before the document lookup can
 * complete, and checks that no activity is started.
 */
package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevel.activities.services.InsertEmailActivity;

import evnevel.com.R;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActaRentingTest {

    @Before
    public void setUp() {
        CarsetApp.seed();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A delivered transfer's renting document (the milestone's acta_ file) is shown and emailed. */
    @Test
    public void showsAndEmailsTheRentingDocument() throws Exception {
        // Transfer 5004 is listed under tab 2. The seed gives it an acta file and the company
        // shown below.
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 2, 5004);
        CarsetApp.page(main, 1);
        // The company text and the visible acta layout both depend on the lookup having finished,
        // so the tap waits for both.
        Host.waitFor(() -> "Compañía: ALD Automotive".equals(((TextView) main.findViewById(R.id.companiaActaRentingTextView)).getText().toString())
                && CarsetApp.visible(main, R.id.actaRentingLayout));
        main.findViewById(R.id.actaRentingLayout).performClick();
        ActaRentingActivity acta = Host.next(ActaRentingActivity.class);
        WebView web = acta.findViewById(R.id.webViewActa);
        // The document is loaded as HTML data whose image points at the acta_ file served by the
        // BackOffice host.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src='" + BackOffice.HOST + "/files/acta_entrega_5004.png'/>"));

        acta.onClickEmailActaRenting(null);
        InsertEmailActivity email = Host.next(InsertEmailActivity.class);
        ((EditText) email.findViewById(R.id.txtEmailReport1)).setText("renting@example.com");
        email.onClickAccept(null);
        // Sending asks for confirmation first, and the mail goes out only after the positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> BackOffice.mails().length == 1);
        assertEquals("Acta de Renting Carset", BackOffice.mails()[0].getSubject());
        assertEquals("renting@example.com", BackOffice.mails()[0].getAllRecipients()[0].toString());
    }

    /** A transfer left before its renting document is found opens nothing, and nothing breaks. */
    @Test
    public void leavingBeforeTheDocumentIsFoundOpensNothing() {
        // build hands back a controller so that the test can destroy the screen itself.
        ActivityController<CarsetMainActivity> screen = CarsetApp.build(CarsetApp.list(), 2, 5004);
        CarsetApp.page(screen.get(), 1);
        Host.waitFor(() -> CarsetApp.visible(screen.get(), R.id.actaRentingLayout));
        screen.get().findViewById(R.id.actaRentingLayout).performClick();
        // Destroying the screen straight after the tap leaves the document lookup to complete
        // against a dead activity.
        screen.pause().stop().destroy();
        // Polls on wall-clock time for three seconds, so pending work gets the chance to start an
        // activity before the check.
        long end = System.currentTimeMillis() + 3000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        // Nothing was started, and no exception reached the test.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
