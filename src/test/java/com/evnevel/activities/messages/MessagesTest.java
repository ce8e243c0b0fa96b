/*
 * Covers messaging against the BackOffice stub. It checks that status buttons send system codes
 * and that typed and dictated messages are sent while empty ones are refused. It checks queued
 * messages, including a pending row resent after a restart. It also checks inbox order, and that a
 * message from the centre is stored, notified, spoken and confirmed. Each test resets the stub,
 * launches the app through Host and stops it afterwards. Sending is asynchronous, so each test
 * checks what the stub received from Host.IMEI by polling with waitFor.
 */
package com.evnevel.activities.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.business.CMessageOut;
import com.evnevel.utils.common.EfiDate;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import host.Host;

/** Availability, sending (dictated and queued), the inbox and a message from the centre. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void seed() {
        // Clears what the stub received in earlier tests, so contains checks on Host.IMEI's
        // messages see only this test's traffic.
        BackOffice.reset();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void availabilityButtonsSendTheirSystemCodes() {
        Host.launch();
        MessagesActivity messages = Host.show(MessagesActivity.class, new Intent());
        // Each row pairs a button label with the code the server must receive as "SYSTEM_MSG:"
        // plus the code. The rows are clicked in this order.
        String[][] buttons = {{"Atasco", "00001"}, {"Comida", "00002"}, {"Libre", "00003"}};
        for (String[] b : buttons) {
            Host.click(messages, b[0]);
            // Each code is awaited before the next click, so every press is shown to reach the
            // server on its own.
            Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).contains("SYSTEM_MSG:" + b[1]));
        }
        // After the last press, Libre, messageStatus is 2. The Libre button is disabled while the
        // jam button is enabled again.
        assertEquals(2, Global.instance.messageStatus);
        assertTrue(messages.findViewById(R.id.btnJam).isEnabled());
        assertFalse(messages.findViewById(R.id.btnFree).isEnabled());
        Host.waitFor(() -> "Mensaje enviado correctamente".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dictatedMessageIsSentAndAnEmptyOneRefused() {
        Host.launch();
        Global.instance.preferences.setVoiceControl(true);              // the screen starts dictation by itself
        MessageSendActivity send = Host.show(MessageSendActivity.class, new Intent());
        EditText text = send.findViewById(R.id.txtText);
        // Text of spaces alone counts as empty, so Enviar shows a refusal dialog and sends
        // nothing.
        text.setText("   ");
        Host.click(send, "Enviar");
        Host.dialog("No puedes enviar un mensaje vacío");

        // A one-element array lets the waitFor lambda store the captured dictation request, since
        // a lambda may only use effectively final locals.
        ShadowActivity.IntentForResult[] dictation = new ShadowActivity.IntentForResult[1];
        Host.waitFor(() -> (dictation[0] = shadowOf(send).getNextStartedActivityForResult()) != null);
        // The recognizer returns two candidates, and only the first one is put into the text
        // field.
        shadowOf(send).receiveResult(dictation[0].intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Llego en 10 minutos", "llego en diez minutos"))));
        assertEquals("Llego en 10 minutos", text.getText().toString());
        Host.click(send, "Enviar");
        Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).contains("Llego en 10 minutos"));
        Host.waitFor(() -> "Mensaje enviado correctamente".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one non-system message reached the server, which proves the blank attempt sent
        // nothing. System messages are filtered out because the app may send those too.
        assertEquals(1, BackOffice.messagesFrom(Host.IMEI).stream().filter(m -> !m.startsWith("SYSTEM_MSG")).count());
    }

    @Test
    public void queuedMessageIsSentAndAPendingOneResentAtStartUp() throws Exception {
        Host.launch();
        // Sending through the business layer delivers the text together with a SYSTEM_MSG:00004
        // entry.
        Global.business().sendMessage(Host.app(), "Mensaje en cola");
        Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).containsAll(java.util.Arrays.asList("SYSTEM_MSG:00004", "Mensaje en cola")));

        // A row saved straight into the outgoing store before a restart acts as a message left
        // unsent. The relaunched app must send it and leave mensajesPendientes empty.
        new CMessageOut(0, EfiDate.formatDateTime(new Date()), "Pendiente del arranque").save();
        Host.stop();
        Host.launch();
        Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).contains("Pendiente del arranque"));
        Host.waitFor(() -> {
            try {
                // waitFor lambdas cannot throw checked exceptions, so a database error is rethrown
                // as AssertionError and fails the test at once.
                return Global.business().localDB.mensajesPendientes.selectAll().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void inboxListsTheNewestFirstAndOpensOne() {
        Host.launch();
        // The two messages are sent in this order, so the inbox must list the second one first.
        BackOffice.sendMessage(Host.IMEI, "Revise el gato");
        BackOffice.sendMessage(Host.IMEI, "Recuerde enviar las fotos del servicio MAP-1001");
        Host.waitFor(() -> Global.business().getIncomingMessages().size() == 2);
        MessagesActivity messages = Host.show(MessagesActivity.class, new Intent());
        Host.click(messages, "Recibidos");
        MessagesInboxActivity inbox = Host.next(MessagesInboxActivity.class);
        ListView list = inbox.findViewById(R.id.lwServices);
        assertEquals(2, list.getCount());

        // Position 0 is the newest message, so the opened message must show the text sent last.
        list.performItemClick(null, 0, 0);
        MessageActivity message = Host.next(MessageActivity.class);
        assertEquals("Recuerde enviar las fotos del servicio MAP-1001", ((TextView) message.findViewById(R.id.txtText)).getText().toString());
    }

    @Test
    public void messageFromTheCentreIsStoredNotifiedShownSpokenAndConfirmed() throws Exception {
        MainActivity main = Host.launch();
        Global.instance.preferences.setVoiceControl(true);
        // The id returned by the stub is used both to find the stored row and to check the
        // confirmation.
        int id = BackOffice.sendMessage(Host.IMEI, "Acuda a la base norte");

        AlertDialog dialog = Host.dialog("Acuda a la base norte");
        assertNotNull(Global.business().localDB.mensajesEntrantes.select(id));
        boolean notified = false;
        // All posted notifications are scanned because others may also be present, and the OR
        // keeps any match found.
        for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications())
            notified |= "Acuda a la base norte".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(notified);
        // The spoken text is the new_message string, a colon, then the message text in lower case.
        assertEquals(main.getString(R.string.new_message) + ": acuda a la base norte",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Host.waitFor(() -> BackOffice.messageConfirmed(id));

        // Voice control is switched off first, so the reply screen opened next does not start
        // dictation by itself as in the dictation test.
        Global.instance.preferences.setVoiceControl(false);
        // The negative button answers the message. It opens MessageSendActivity and leaves no
        // current service.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(Global.business().currentService);
        Host.next(MessageSendActivity.class);

        // A message in this prefixed form is shown with its negative button gone, so it cannot be
        // answered.
        BackOffice.sendMessage(Host.IMEI, "(LDA 77) MENSAJE PARA GRUISTA DE ASEGURADO: gracias");
        assertEquals(View.GONE, Host.dialog("MENSAJE PARA GRUISTA DE ASEGURADO").getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
