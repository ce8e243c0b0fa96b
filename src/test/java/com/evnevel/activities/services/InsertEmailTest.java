/*
 * Drives InsertEmailActivity through its accept-and-confirm flow and checks the messages that the
 * BackOffice mail capture receives. Each test starts from a reset back office and stops the host
 * afterwards. send() sets the report type on the shared business object before the screen opens,
 * because the screen is given only the file path or the address. Mails are read by index across
 * the whole test, so each later check waits for the count to grow by one.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.evnevel.Global;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Emailing a Carset report and a renting document by SMTP (the damage report's email is in DamagePartTest, the RIS's in RisProcessTest). */
@RunWith(RobolectricTestRunner.class)
public class InsertEmailTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Sets the shared report type and opens the screen with the file under the "partePdfFile"
     * extra. It then types the address, accepts, and presses the positive button of the
     * confirmation dialog that accepting shows.
     */
    private static void send(InsertEmailActivity.ReportType type, String file, String address) {
        Global.business().reportToSend = type;
        InsertEmailActivity screen = Host.show(InsertEmailActivity.class, new Intent(Host.app(), InsertEmailActivity.class).putExtra("partePdfFile", file));
        ((TextView) screen.findViewById(R.id.txtEmailReport1)).setText(address);
        screen.onClickAccept(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void carsetReportsBySmtp() throws Exception {
        Host.launch();
        // The Carset report is read from the app's files directory, so the back office copy is
        // written there before sending.
        File pdf = new File(Host.app().getFilesDir(), "parte_entrega_5004.pdf");
        Files.write(pdf.toPath(), BackOffice.file("parte_entrega_5004.pdf"));

        send(InsertEmailActivity.ReportType.CARSET_PART, pdf.getPath(), "cliente@correo.example");
        Host.waitFor(() -> BackOffice.mails().length == 1);
        MimeMessage mail = BackOffice.mails()[0];
        assertEquals("Parte de Carset", mail.getSubject());
        assertEquals("cliente@correo.example", mail.getAllRecipients()[0].toString());
        // Body part index 1 holds the attachment, and its file name ends with the local PDF's
        // name.
        assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName().endsWith("/parte_entrega_5004.pdf"));

        // the renting document is downloaded from its address first, then mailed
        send(InsertEmailActivity.ReportType.CARSET_ACTA_RENTING, BackOffice.HOST + "/files/acta_entrega_5004.png", "renting@correo.example");
        Host.waitFor(() -> BackOffice.mails().length == 2);
        assertEquals("Acta de Renting Carset", BackOffice.mails()[1].getSubject());
        MimeMultipart acta = (MimeMultipart) BackOffice.mails()[1].getContent();        // its own attachment, and only it
        assertEquals(2, acta.getCount());
        assertTrue(acta.getBodyPart(1).getFileName().endsWith("/acta_entrega_5004.png"));
        // The downloaded document is kept under EvneVel/actas in external storage, and the file
        // must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EvneVel/actas/acta_entrega_5004.png").length() > 0);

        // a document the server does not have is not mailed
        send(InsertEmailActivity.ReportType.CARSET_ACTA_RENTING, BackOffice.HOST + "/files/acta_entrega_5999.png", "renting@correo.example");
        // A document the server lacks sends nothing. The wait ends on either the toast or a third
        // mail, and the count check then rejects a third mail.
        Host.waitFor(() -> ShadowToast.showedToast("La dirección de email no es válida.") || BackOffice.mails().length > 2);
        assertEquals(2, BackOffice.mails().length);
    }
}
