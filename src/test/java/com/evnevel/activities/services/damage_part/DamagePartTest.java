package com.evnevel.activities.services.damage_part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.ServiceState;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.activities.services.ServiceActivity;
import com.evnevel.utils.widgets.CanvasView;

import java.io.File;
import java.util.Map;

import javax.mail.internet.MimeMultipart;

import backoffice.BackOffice;
import evnevel.com.R;
import host.BluetoothPrinter;
import host.DevicePdfDocument;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The damage report: pages, accept, PDF, share, print on the paired Bluetooth printer, email. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DamagePartTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static void draw(CanvasView pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static boolean complete(File pdf) {
        try {
            return pdf.exists() && new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").endsWith("%%EOF\n");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shown(DamagePartActivity part, int id) {
        return part.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void damageReport() throws Exception {
        BluetoothPrinter printer = new BluetoothPrinter();
        // the device's shared storage: mounted, with its public folders under its root, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Host.launch();
        int id = BackOffice.newService("{\"number\":\"MAP-14\",\"company\":\"MAPFRE\",\"companyId\":1,\"contactName\":\"Ana López\","
                + "\"vehicleBrand\":\"SEAT\",\"vehicleModel\":\"Ibiza\",\"vehiclePlate\":\"4321KLM\",\"address\":\"Calle de Alcalá 50, Madrid\","
                + "\"destineAddress\":\"C/ Alcalá 100, Madrid\"}", Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        Global.business().currentService = Global.business().getServices().get(id);
        Host.show(ServiceActivity.class, new Intent(Host.app(), ServiceActivity.class)).onClickDamage(null);
        DamagePartActivity part = Host.next(DamagePartActivity.class);

        // page 1: the collaborator's company (ws_obtener_datos_empresa), the client and the form
        TextView company = part.findViewById(R.id.companyTextView);
        Host.waitFor(() -> company.getText().toString().equals("Grúas Demo Sociedad Limitada"));
        assertEquals("4321KLM", part.getClientInfoView().plateTextView.getText().toString());
        part.getClientInfoView().driverDniEditText.setText("12345678Z");
        part.getClientInfoView().kmEditText.setText("85000");
        part.getPartFormView().dvdCheckBox.setChecked(true);
        part.getPartFormView().combustibleSpinner.setSelection(3);
        part.getPartFormView().otrosEditText.setText("Rueda pinchada");
        draw(part.getPartFormView().parteCanvas);

        // page 2: authorisation (the collaborator uses the jump leads; insurer and collaborator keep the data) and signatures
        part.findViewById(R.id.continueButton).performClick();
        Host.idle();
        AuthorizationView auth = part.getAuthorizationView();
        assertTrue(auth.texto1CheckBox.getText().toString(), auth.texto1CheckBox.getText().toString().startsWith("Autorizo a Grúas Demo S.L. a usar pinzas"));
        assertTrue(auth.texto3TextView.getText().toString().contains("tratados por MAPFRE y Grúas Demo S.L."));
        auth.texto1CheckBox.setChecked(true);
        draw(part.getSignaturesView().firmaClienteCanvas);

        part.findViewById(R.id.acceptButton).performClick();
        Host.waitFor(() -> shown(part, R.id.generatePdfButton));
        Map<String, String> saved = BackOffice.calls("ws_save_damage_part").get(0);
        assertEquals("12345678Z", saved.get("dni"));
        assertEquals("85000", saved.get("kms"));
        assertEquals("10000000000003;Rueda pinchada", saved.get("equipamiento"));
        assertEquals("1", saved.get("booster"));
        assertFalse(saved.get("firmaCliente").isEmpty());
        assertFalse(saved.get("parteDanos").isEmpty());

        // the PDF, shared through EfiFileProvider
        part.findViewById(R.id.generatePdfButton).performClick();
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EfiAsistenciaV2/parteServicio_" + id + ".pdf");
        Host.waitFor(() -> complete(written) && !ShadowDialog.getLatestDialog().isShowing());
        SignaturesView signatures = part.getSignaturesView();                 // the pads are back in their places
        assertEquals(signatures.firmaClienteLayout, signatures.firmaClienteCanvas.getParent());
        assertEquals(signatures.firmaDestinoLayout, signatures.firmaDestinoCanvas.getParent());
        assertEquals(part.getPartFormView().parteCanvasLayout, part.getPartFormView().parteCanvas.getParent());
        part.onOptionsItemSelected(new RoboMenuItem(R.id.shareItem));
        Intent share = shadowOf(part).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evnevel.utils.EfiFileProvider", pdf.getAuthority());
        assertEquals("/external/Pictures/EfiAsistenciaV2/parteServicio_" + id + ".pdf", pdf.getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(written.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));

        // printed on the paired printer
        part.onOptionsItemSelected(new RoboMenuItem(R.id.printItem));
        Host.waitFor(() -> printer.printed().endsWith("\u001Bd\u0004"));
        assertTrue(printer.printed().contains("Expediente: MAP-14\nGrúa: "));
        assertTrue(printer.printed().contains("[X] Autorizo a Grúas Demo S.L."));
        assertTrue(printer.printed().contains("Firma del cliente:"));

        // emailed: the back office mails the PDF
        part.onOptionsItemSelected(new RoboMenuItem(R.id.emailItem));
        InsertEmailActivity email = Host.next(InsertEmailActivity.class);
        ((TextView) email.findViewById(R.id.txtEmailReport1)).setText("cliente@correo.example");
        email.onClickAccept(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> BackOffice.mails().length == 1);
        assertEquals("cliente@correo.example", BackOffice.mails()[0].getAllRecipients()[0].toString());
        MimeMultipart body = (MimeMultipart) BackOffice.mails()[0].getContent();
        assertEquals("parte_danos_" + id + ".pdf", body.getBodyPart(1).getFileName());

        // a sent report reopens with what was saved, and none of it can change any more
        DamagePartActivity again = Host.show(DamagePartActivity.class, new Intent(Host.app(), DamagePartActivity.class));
        assertEquals("12345678Z", again.getClientInfoView().getDniConductor());
        assertFalse(again.getClientInfoView().driverDniEditText.isEnabled());
        assertTrue(again.getPartFormView().dvdCheckBox.isChecked() && !again.getPartFormView().dvdCheckBox.isEnabled());
        assertEquals(3, again.getPartFormView().combustibleSpinner.getSelectedItemPosition());
        assertEquals("Rueda pinchada", again.getPartFormView().otrosEditText.getText().toString());
        assertFalse(again.getPartFormView().parteCanvas.encode().isEmpty());
        assertTrue(again.getAuthorizationView().texto1CheckBox.isChecked() && !again.getAuthorizationView().texto1CheckBox.isEnabled());
        again.findViewById(R.id.continueButton).performClick();
        assertTrue(shown(again, R.id.generatePdfButton) && !shown(again, R.id.acceptButton));
    }
}
