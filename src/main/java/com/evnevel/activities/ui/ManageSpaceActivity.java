/*
 * Shows a confirmation dialog as soon as the activity is created. Accepting runs ShowProgressTask:
 * it shows a non-cancelable progress dialog, calls deleteData on a background thread, and then
 * shows a completion message. Cancelling, or pressing OK on that message, calls restartApp, which
 * finishes the activity and exits the process. deleteData clears all preferences except the device
 * id, then clears and recreates the database.
 */
package com.evnevel.activities.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;

public class ManageSpaceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBorrarDatosConfirm();
    }

    private boolean deleteData(){
        Log.write(this, "Eliminando datos...");
        //borrar config y bd

        //borrar config
        SharedPreferences settings = getSharedPreferences(com.evnevel.data.EfiPreferences.class.getName(),Context.MODE_PRIVATE);
		//Guardar id device
		String idDevice = settings.getString("deviceid", "");
		settings.edit().clear().commit();
		// The id is restored in a second commit after the full clear has been committed.
		settings.edit().remove("deviceid").putString("deviceid", idDevice).commit();

        //borrar bd
        try
        {
            // The database is cleared and then recreated. Any exception from these calls or from
            // the sleep is printed and swallowed, so the method returns true in every case and
            // onPostExecute always shows the success message.
            Global.business().clearDB(this);
            Log.write(this, "Eliminando bd...");
            Global.business().createDB(this);
            // Holds the background thread for two seconds, so the progress dialog stays up at
            // least that long.
            Thread.sleep(2000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    //Confirm borrado de datos
	private void showBorrarDatosConfirm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);   			
    	builder.setMessage("La información de los servicios desaparecerá del móvil. ¿Estás seguro?");
    	builder.setPositiveButton("Aceptar", new android.content.DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            //Lanzamos borrado
		        	new ShowProgressTask().execute();
		        }
		    });
    	builder.setNegativeButton("Cancelar", new android.content.DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	dialog.dismiss();
                restartApp();
    	    }
    	});
    	builder.show();
	}
	/**
	 * The String arguments of execute are not read, and the Boolean result is ignored by
	 * onPostExecute.
	 */
	private class ShowProgressTask extends AsyncTask<String, Void, Boolean>{

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ManageSpaceActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Eliminando datos...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			return deleteData();
		}

		@Override
		protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
			showMessageConfirm();
		}
	}

    private void showMessageConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Datos borrados correctamente");
        builder.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            restartApp();

            }
        });
        builder.show();
    }

    //Cerrar app
    private void restartApp() {
        finish();
        // finish alone only closes this activity; System.exit ends the whole process.
        System.exit(0);
    }
}
