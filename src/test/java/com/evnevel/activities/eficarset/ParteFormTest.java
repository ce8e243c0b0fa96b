/*
 * Drives the Carset report form end to end under Robolectric. A Carset main screen is opened on an
 * order, and its report button starts ParteFormActivity. The tests then answer the WebView's
 * evaluated scripts by hand, standing in for the form page. State shared across steps lives in
 * CarsetApp's seed data, the BackOffice stub server and the app's local database reached through
 * Global.business(). The BackOffice server is stopped and restarted to act as offline. Every
 * assertion about the page is a string check on the last HTML the form loaded, read through
 * loaded.
 */
package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.evnevel.Global;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.utils.common.Json;

import evnevel.com.R;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The form page's JavaScript does not run in the host's WebView: the tests answer caller() and getOrderJson() as the page does. */
@RunWith(RobolectricTestRunner.class)
public class ParteFormTest {

    @Before
    public void setUp() {
        // Every test starts from the same seeded Carset data: order 5002 still offers a report to
        // fill, and order 5003 already shows a sent report's PDF.
        CarsetApp.seed();
    }

    @After
    public void tearDown() {
        // Stops the hosted app after every test, so each test runs against an app it opened
        // itself.
        Host.stop();
    }

    /** The blank form gets the order; leaving keeps a draft in carset_json that the form reopens with; Aceptar posts the report. */
    @Test
    public void fillsThePickupReportKeepingADraft() throws Exception {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 0, 5002);
        // The report buttons are on the main screen's second page, and they appear only once the
        // order's data has loaded, hence the wait.
        CarsetApp.page(main, 1);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.rellenarParteRecogidaButton));
        main.findViewById(R.id.rellenarParteRecogidaButton).performClick();
        // The click only starts an intent. The form is built from that intent with buildActivity,
        // so the test keeps a controller that can pause and stop it.
        Intent intent = CarsetApp.started(ParteFormActivity.class);
        ActivityController<ParteFormActivity> form = Robolectric.buildActivity(ParteFormActivity.class, intent).setup();
        WebView web = form.get().findViewById(R.id.webViewParte);
        // The form injects the order into the page as a $scope.order assignment. Once that text is
        // present, the order number serialized inside it can be checked.
        Host.waitFor(() -> loaded(web).contains("$scope.order = {"));
        assertTrue(loaded(web).contains("\"number\":\"CS-5002\""));

        // Leaving the form makes it ask the page for getOrderJson(). The test answers with the
        // stored service JSON, with km changed from 12000 to 777, so the draft saved for 5002 must
        // carry 777 and not the server's value.
        form.pause().stop();
        assertEquals("getOrderJson()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(Global.business().carsetServiceJSON.replace("\"km\":12000", "\"km\":777"));
        CarsetService draft = (CarsetService) Json.deserialize(Global.business().localDB.carsetJson.select(5002).json, CarsetService.class);
        assertEquals(777, (int) draft.km);

        // Reopening with the same intent must load the draft rather than a blank order, which is
        // why the page is waited on for km 777.
        ParteFormActivity again = Host.show(ParteFormActivity.class, intent);
        WebView web2 = again.findViewById(R.id.webViewParte);
        Host.waitFor(() -> loaded(web2).contains("\"km\":777"));
        // Aceptar asks the page for caller(). A "null" answer means the page gave no report, so
        // the form shows error2 and posts nothing.
        again.onClickAceptarParteCarset(null);
        assertEquals("caller()", shadowOf(web2).getLastEvaluatedJavascript());
        shadowOf(web2).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(again.getString(R.string.load_url_parte_carset_error2), ShadowToast.getTextOfLatestToast());
        // a report the server does not take keeps the form and its button to send it again
        BackOffice.stop();
        // With the server stopped, posting fails, so the accept button stays on screen and the
        // email button is never shown.
        again.onClickAceptarParteCarset(null);
        shadowOf(web2).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"km\":\"777\",\"firma\":\"Juan\"}");
        Host.waitFor(() -> CarsetApp.visible(again, R.id.btnAceptarParteCarset));
        assertFalse(CarsetApp.visible(again, R.id.emailButton));
        BackOffice.start();
        // The same payload is sent again once the server is back. This time the form swaps to the
        // read-only report titled with the type and order number.
        again.onClickAceptarParteCarset(null);
        shadowOf(web2).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"km\":\"777\",\"firma\":\"Juan\"}");
        Host.waitFor(() -> loaded(web2).contains("Parte de RECOGIDA - pedido CS-5002"));
        // The server must hold exactly the JSON the page returned, filed under order 5002 and type
        // RECOGIDA.
        assertEquals("{\"km\":\"777\",\"firma\":\"Juan\"}", BackOffice.carsetParte(5002, "RECOGIDA"));
        // A sent report deletes its draft row, so the next opening starts from the server's data.
        assertNull(Global.business().localDB.carsetJson.select(5002));
    }

    /** A sent report is shown read-only and mailed as the PDF downloaded from the milestone; a delivery report only once delivered. */
    @Test
    public void emailsTheSentReportAsPdf() throws Exception {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 1, 5003);
        CarsetApp.page(main, 1);
        // A sent report shows its PDF icon instead of the fill button, and tapping its layout
        // opens the form read-only.
        Host.waitFor(() -> CarsetApp.visible(main, R.id.pdfParteRecogidaImageView));
        main.findViewById(R.id.parteRecogidaLayout).performClick();
        ParteFormActivity form = Host.next(ParteFormActivity.class);
        assertTrue(loaded(form.findViewById(R.id.webViewParte)).contains("Parte de RECOGIDA - pedido CS-5003"));

        // without the milestones (offline) there is no PDF to send, and the form says so
        BackOffice.stop();
        // With the server stopped there is nothing to download, so emailing fails with a toast.
        // The toast is awaited because the attempt is asynchronous.
        form.onClickEmailParteCarset(null);
        Host.waitFor(() -> "No pudo enviarse el parte por email. Inténtalo más tarde".equals(ShadowToast.getTextOfLatestToast()));
        BackOffice.start();
        form.onClickEmailParteCarset(null);
        // Online, the PDF is first downloaded under external storage and must be byte-identical to
        // the server's file before the address screen opens.
        InsertEmailActivity email = Host.next(InsertEmailActivity.class);
        File pdf = new File(Environment.getExternalStorageDirectory(), "EvneVel/partes/parte_recogida_5003.pdf");
        assertArrayEquals(BackOffice.file("parte_recogida_5003.pdf"), Files.readAllBytes(pdf.toPath()));
        ((EditText) email.findViewById(R.id.txtEmailReport1)).setText("cliente@example.com");
        // Accepting the address shows a confirmation alert. Its positive button sends the mail,
        // which the stub server receives as exactly one message.
        email.onClickAccept(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> BackOffice.mails().length == 1);
        MimeMessage mail = BackOffice.mails()[0];
        assertEquals("Parte de Carset", mail.getSubject());
        assertEquals("cliente@example.com", mail.getAllRecipients()[0].toString());

        // A form opened with a fresh intent for the ENTREGA type refuses to email and says the
        // state must change first.
        Host.show(ParteFormActivity.class, new Intent().putExtra("carsetTipoParte", "ENTREGA")).onClickEmailParteCarset(null);
        assertEquals("No puedes enviar el parte hasta que cambies de estado", ShadowToast.getTextOfLatestToast());
    }

    /** A blank form that cannot be downloaded says so and leaves no wait dialog over the screen. */
    @Test
    public void aBlankFormThatCannotBeDownloadedLeavesTheScreenUsable() {
        CarsetMainActivity main = CarsetApp.open(CarsetApp.list(), 0, 5002);
        CarsetApp.page(main, 1);
        Host.waitFor(() -> CarsetApp.visible(main, R.id.rellenarParteRecogidaButton));
        main.findViewById(R.id.rellenarParteRecogidaButton).performClick();
        Intent intent = CarsetApp.started(ParteFormActivity.class);
        // The server is stopped before the form is shown, so downloading the blank form fails.
        BackOffice.stop();
        ParteFormActivity form = Host.show(ParteFormActivity.class, intent);
        Host.waitFor(() -> form.getString(R.string.load_url_parte_carset_error).equals(ShadowToast.getTextOfLatestToast()));
        // Every dialog ever shown is checked, not just the latest, so a progress dialog left
        // behind anywhere fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    private static String loaded(WebView web) {
        // Returns an empty string until something has been loaded, so waitFor lambdas can call
        // contains without a null check.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
