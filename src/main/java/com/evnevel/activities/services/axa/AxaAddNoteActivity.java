/*
 * Sends a note made of a title and a text to AXA through Global.business().addNoteAxa. The click
 * handler shows a progress dialog, reads both fields, builds the listener that stops the sound and
 * goes back, then runs TaskSendNote with the two strings. The task dismisses the dialog on the UI
 * thread and reports the outcome. Every outcome uses that listener, so closing the message always
 * leaves the screen. onDestroy cancels a running task.
 */
package com.evnevel.activities.services.axa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

public class AxaAddNoteActivity extends EfiActivity {


    private AsyncTask<String, String, String> taskSendNote;
    private ProgressDialog progressDialog;
    private DialogInterface.OnClickListener clickListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_axa_add_note;
    }


    public void onClickSendNotaAxa(View view) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando nota...");
        progressDialog.show();

        EditText editTextTitulo = findViewById(R.id.tituloNotaEditText);
        EditText editTextText = findViewById(R.id.txtText);

        String titulo = editTextTitulo.getText().toString();
        String text = editTextText.getText().toString();



        // Built before the task starts so that onPostExecute always has a listener to pass.
        clickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                Sound.stop();
                onBackPressed();
            }
        };

        // The argument order must match params[0] (title) and params[1] (text) in doInBackground.
        taskSendNote = new TaskSendNote().execute(titulo, text);

    }


    private class TaskSendNote extends AsyncTask<String, String, String> {
        public TaskSendNote() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                String titulo = params[0];
                String text = params[1];
                result = Global.business().addNoteAxa(titulo, text);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure result stays null, which onPostExecute reports as the server not
                // responding.
                Log.write(getThis(), "add device: " + e.toString());
            }
            return result;
        }

        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            // Only a reply containing "POST OK" counts as success. Null and any other text, for
            // example an error page, show the same not-responding message.
            if (result == null) {
                Utils.showMessage(AxaAddNoteActivity.this, getString(R.string.servidor_no_responde),
                        "EvneVel", clickListener);
            }
            else if (result.contains("POST OK")) {
                Utils.showMessage(AxaAddNoteActivity.this, "Nota enviada correctamente a AXA",
                        "EvneVel", clickListener);
            }
            else {
                Utils.showMessage(AxaAddNoteActivity.this, getString(R.string.servidor_no_responde),
                        "EvneVel", clickListener);
            }



        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not run onPostExecute, so no message is shown for a closed
        // screen.
        if (taskSendNote != null) {
            taskSendNote.cancel(true);
        }
    }



}
