/*
 * Registers this device on the server with a username and password. onClickAccept checks that both
 * fields are non-empty, shows a modal progress dialog and starts TaskAddDevice. TaskAddDevice
 * calls Global.business().addDevice on a background thread, then dismisses the dialog and turns
 * the reply text into an outcome. On success it stores the credentials in a new CUserInfo and
 * closes the screen; otherwise it shows a message for the matched error code. onResume shows the
 * device number and calls reintentarConexion from the base activity, and onDestroy cancels a
 * running request.
 */
package com.evnevel.activities.configuration;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CUserInfo;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

public class AddDeviceActivity extends EfiActivity
{
    /**
     * Kept only so onDestroy can cancel a request that is still running.
     */
    private AsyncTask<String, String, String> taskAddDevice;

    private ProgressDialog progressDialog;

    @Override
    public void onResume()
    {
        super.onResume();

        // textViewColab belongs to the base activity; each resume refreshes the IMEI label.
        textViewColab.setText("IMEI: "+Global.business().getNrotel());
        reintentarConexion();
    }

    public void onClickAccept(View view) {
        EditText tUser = (EditText) findViewById(R.id.txtUser);
        EditText tPass = (EditText) findViewById(R.id.txtPassword);

        String user = tUser.getText().toString();
        String pass = tPass.getText().toString();

        // ERROR CAMPOS VACIO
        if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {

            Utils.showMessage(this, "Usuario o password vacíos", "EvneVel");

        } else {
            // COMPROBAMOS CLAVE/PASS
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Comprobando credenciales...");
            // Cannot be cancelled, so the user waits for onPostExecute, which is the only place
            // that dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Order matters: doInBackground reads the user from params[0] and the password from
            // params[1].
            taskAddDevice = new TaskAddDevice().execute(user, pass);
        }
    }

    private class TaskAddDevice extends AsyncTask<String, String, String>
    {
        /**
         * Saved on the background thread so onPostExecute can store them when the device is added.
         */
        private String username, pass;

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                username = params[0];
                pass = params[1];
                return Global.business().addDevice(username, pass);
            }catch (Exception e)
            {
                e.printStackTrace();
                Log.write(AddDeviceActivity.this, "add device: " + e.toString());
            }
            // A null result means an exception happened, and onPostExecute reports it as the
            // server not responding.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {

            progressDialog.dismiss();

            if (result == null)
            {
                Utils.showMessage(AddDeviceActivity.this, getString(R.string.servidor_no_responde), "EvneVel");
            }else
            {
                // Replies are matched by substring in this order, so a reply such as "POST OK E1"
                // counts as success before any error code is checked.
                if(result.contains("POST OK"))
                {
                    Global.business().userInfo = new CUserInfo();
                    Global.business().userInfo.colaboradorName = username;
                    Global.business().userInfo.colaboradorPass = pass;
                    // Returns right after finish so nothing else runs on the closing screen.
                    finish();
                    return;
                }else if(result.contains("E1"))
                {
                    Utils.showMessage(AddDeviceActivity.this, getString(R.string.device_already_exist), "EvneVel");
                }else if(result.contains("E2"))
                {
                    Utils.showMessage(AddDeviceActivity.this, getString(R.string.user_password_error), "EvneVel");
                }else
                {
                    Utils.showMessage(AddDeviceActivity.this, getString(R.string.add_device_error), "EvneVel");
                    // Any reply without a known code is shown as a generic error and logged with
                    // the raw text for diagnosis.
                    Log.write(AddDeviceActivity.this, "Error al crear dispositivo -> "+result);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(taskAddDevice!= null)
        {
            // A cancelled AsyncTask does not run onPostExecute, so the dialog and messages are not
            // touched after the screen is destroyed.
            taskAddDevice.cancel(true);
        }
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_add_device;
    }
}
