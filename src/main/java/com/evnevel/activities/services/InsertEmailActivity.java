/*
 * Takes an email address, confirms it in a dialog and then sends the report whose kind is held in
 * Global.business().reportToSend. The report location comes from the "partePdfFile" intent extra
 * read in onCreate. Each send runs in an AsyncTask: it shows a non-cancelable progress dialog,
 * does the work on a background thread, and then either returns through showMessageAndReturn or
 * shows a toast. Damage reports go through the business layer as base64. Carset reports go through
 * Mail.send, and the renting record is first downloaded to local storage. For RIS_PROCESS the
 * address is only stored, and going back asks for confirmation.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.comunication.Mail;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Actividad: InsertEmailActivity 
 * Funcionalidad: Aqui se introduce el email para el envio del parte
 * 
 */
public class InsertEmailActivity extends EfiActivity implements TextToSpeech.OnInitListener {
	
	// Distintos tipos de parte
	public enum ReportType {
		/**
		 * The value stored in Global.business().reportToSend selects the branch in both sendEmail
		 * and onClickReturn.
		 */
		DAMAGE_PART,
		RIS_PROCESS,
		CARSET_PART,
		CARSET_ACTA_RENTING
	};
	
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * For RIS_PROCESS, going back opens the yes/no dialog and only "yes" finishes the screen.
	 * Every other report type leaves through the base behaviour at once.
	 */
	public void onClickReturn(){
		if (Global.business().reportToSend == ReportType.RIS_PROCESS) {
			try
			{
				showWarning();
			}
			catch (Exception e)
			{
				Utils.showMessage(this, getString(R.string.mail_error_send), "EvneVel");
			}
		} else
			super.onClickReturn();
	}

	/**
	 * Set in onCreate and null when the extra is missing. Damage reports read it as a local file
	 * path, Carset parts attach it unchanged, and renting records treat it as a URL to download.
	 */
	private String partePdfFile;

	/**
	 * Created in onCreate with this activity as its init listener.
	 */
	private TextToSpeech tts;
	
	/**
	 * Only an empty field is rejected; a field holding just spaces passes isEmpty and reaches the
	 * confirmation dialog.
	 */
	public void onClickAccept(View view){
		EditText edEmail = (EditText) findViewById(R.id.txtEmailReport1);
		final String email = edEmail.getText().toString();
			
		if (email.isEmpty()) {
			Utils.showMessage(this, getString(R.string.mail_not_typed), "EvneVel");
		} else {
		
			// The dialog is not cancelable, so only these two buttons close it, and only the
			// positive one sends.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						sendEmail(email);
						break;
	    				
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
			    this);
			builder.setMessage("¿Está seguro?").setTitle("Enviar a " + email)
			.setCancelable(false)
			.setNegativeButton("Cancelar", dialogClickListener)
			.setPositiveButton("Aceptar", dialogClickListener);
	
			AlertDialog alert = builder.create();
			try
			{
				alert.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void sendEmail(String emailToSendReport) {
		if (Global.business().reportToSend == ReportType.DAMAGE_PART) {
			try
			{
				if (Global.business() == null)
					return;
				if (Global.business().currentService == null)
					return;
				// execute returns at once, so this catch covers starting the task, not the sending
				// itself.
				new SendDamagePartMailTask().execute(emailToSendReport);
			}
			catch (Exception e)
			{
				Utils.showMessage(this, getString(R.string.mail_error_send), "EvneVel");
			}
		} else if (Global.business().reportToSend == ReportType.RIS_PROCESS) {
			try
			{
				// An empty address opens the leave dialog. Any other address is only stored in
				// emailToSendReport, and nothing is sent from this screen.
				if (emailToSendReport.equals("")) {
					this.showWarning();
				} else
				{
					Global.business().emailToSendReport = emailToSendReport;
				}
			}
			catch (Exception e)
			{
				Utils.showMessage(this, getString(R.string.mail_error_send), "EvneVel");
			}
		} else if (Global.business().reportToSend == ReportType.CARSET_PART) {
			new SendParteCarsetMailTask().execute(emailToSendReport);
		} else if (Global.business().reportToSend == ReportType.CARSET_ACTA_RENTING) {
			new SendActaRentingCarsetMailTask().execute(emailToSendReport);
		}
	}
	
	/**
	 * All three send tasks share the same dialog and result handling and differ only in
	 * doInBackground. Any false result, whether a failed download, a failed send or an exception,
	 * shows the same invalid-address toast.
	 */
	private class SendActaRentingCarsetMailTask extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InsertEmailActivity.this);
			progressDialog.setIndeterminate(true);
		    progressDialog.setMessage("Enviando...");
		    progressDialog.setCancelable(false);
		    
		    progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... emails) {
			return sendActaRentingCarsetEmail(emails[0]);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			progressDialog.dismiss();
			if (ok)
				Utils.showMessageAndReturn(InsertEmailActivity.this, "Parte enviado correctamente", "EvneVel");
			else
				Toast.makeText(
						InsertEmailActivity.this.getApplicationContext(),
						"La dirección de email no es válida.",
						Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on the background thread. The download must finish first, and a null file name
	 * short-circuits the && so Mail.send is never called.
	 */
	private boolean sendActaRentingCarsetEmail(String emailToSendReport) {		
		try {
			String subject = "Acta de Renting Carset";
			String text = "Acta de Renting en archivo adjunto";
			String fileName = createActaLocalFile(partePdfFile);
		
			return fileName != null && Mail.send(subject, text, fileName, emailToSendReport);
		} catch (Exception e) {
			Log.write(this, "ERROR enviando email de parte Carset: " + e.toString());
			return false;
		} 
	}
	
	private class SendParteCarsetMailTask extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InsertEmailActivity.this);
			progressDialog.setIndeterminate(true);
		    progressDialog.setMessage("Enviando...");
		    progressDialog.setCancelable(false);
		    
		    progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... emails) {
			return sendParteCarsetEmail(emails[0]);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			progressDialog.dismiss();
			if (ok)
				Utils.showMessageAndReturn(InsertEmailActivity.this, "Parte enviado correctamente", "EvneVel");
			else
				Toast.makeText(
						InsertEmailActivity.this.getApplicationContext(),
						"La dirección de email no es válida.",
						Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The file passed in the extra is attached as is, with no download step.
	 */
	private boolean sendParteCarsetEmail(String emailToSendReport) {
		String fileName = partePdfFile;
		
		try {
			String subject = "Parte de Carset";
			String text = "Parte de Carset";
		
			return Mail.send(subject, text, fileName, emailToSendReport);
		} catch (Exception e) {
			Log.write(this, "ERROR enviando email de parte Carset: " + e.toString());
			return false;
		} 
	}
	
	private class SendDamagePartMailTask extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InsertEmailActivity.this);
			progressDialog.setIndeterminate(true);
		    progressDialog.setMessage("Enviando...");
		    progressDialog.setCancelable(false);
		    
		    progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... emails) {
			try {
				// The service id is read at send time, so it reflects whichever service is current
				// when the task runs.
				int id_service = Global.business().currentService.id;
				
				// Lo mandamos en string con base64
				File pdfFile = new File(partePdfFile);
				// The whole PDF is read and encoded into one base64 string before the request is
				// made.
				String base64File = Image.pdfToBase64(pdfFile);
				
				String result = Global.business().sendDamagePartEmail(id_service, emails[0], base64File);
				// Only the exact reply "POST OK" counts as success; null or any other text is a
				// failure.
				return (result != null && result.equals("POST OK"));
			} catch (Exception e){
				Log.write(getApplicationContext(), "Error enviando parte por email. " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			progressDialog.dismiss();
			if (ok)
				Utils.showMessageAndReturn(InsertEmailActivity.this, "Parte enviado correctamente", "EvneVel");
			else
				Toast.makeText(
						InsertEmailActivity.this.getApplicationContext(),
						"La dirección de email no es válida.",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The "no" button has a null listener, so it only closes the dialog and the user stays on this
	 * screen.
	 */
	private void showWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.EmailAlertMessage)
				.setCancelable(false)
				.setTitle(getString(R.string.new_message))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tts = new TextToSpeech(this, this);
		
		Bundle extras = getIntent().getExtras();
		
		try
		{
			// With no extras, getExtras() returns null and the call throws. The exception is
			// swallowed, so partePdfFile stays null.
			partePdfFile = extras.getString("partePdfFile");
			// After this, the intent no longer carries the value; the field is the only copy this
			// activity keeps.
			getIntent().removeExtra("partePdfFile");
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * The init status is ignored.
	 */
	public void onInit(int status) {
    }
	
	private void speakOut(String msg) throws InterruptedException {	
		// QUEUE_FLUSH drops anything still queued or being spoken before this message.
		tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	/**
	 * Downloads pdf into the actas folder and returns the local path. Splitting on runs of slashes
	 * keeps the last segment, so a path ending in /docs/acta1.pdf is saved as actas/acta1.pdf. A
	 * null pdf, or a failed download, returns null.
	 */
	private String createActaLocalFile(String pdf){
		String fileName = null;
		
		// The actas folder sits under the external storage root. It is created only after the
		// connection succeeds.
		File saveDir = new File(Environment.getExternalStorageDirectory() + "/EvneVel/actas");
		Log.write(this, "CARSET ---> Guardando acta de renting: " + saveDir);
		
		if (pdf == null){
			Log.write(this, "EFI_ERROR: no se pudo guardar el acta renting Carset" );
			return null;
		}
		
		//Capturamos la fileName
		String[] f = pdf.split("/+");
		fileName = f[f.length - 1];
		
		Log.write(this, "CARSET ---> Acta renting guardada: " + fileName);
		
		File saveFile = null;
		try
		{
			// Open a connection to that URL.
			URL url = new URL(pdf);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
		    con.setDoOutput(false);
		    con.setRequestProperty("Accept", "*/*");
		    // Redirects are not followed, so the response comes only from the given address.
		    con.setInstanceFollowRedirects(false);
		    con.connect();
		    
		    if(!saveDir.exists()) {
			   saveDir.mkdirs();
		    }
	    	saveFile = new File(saveDir + File.separator + fileName);
				     
		    // A file with the same name may already exist; FileOutputStream truncates it, so a
		    // newer download overwrites an older one.
		    if(!saveFile.exists()) {
		         saveFile.createNewFile();
		    }
		    
		    // Define InputStreams to read from the URLConnection.
		    InputStream is = con.getInputStream();
		     
		    FileOutputStream fos = new FileOutputStream(saveFile);
		    int i = -1;
		    byte[] buffer = new byte[2024];
		    // read returns -1 at the end of the stream, which ends the loop. Each chunk writes
		    // only the i bytes actually read.
		    while((i = is.read(buffer)) > 0) {
		         fos.write(buffer, 0, i);
		    }
		     
		    fos.close();
		}
		catch(Exception e)
		{
		     try{
		     	Log.write(this, "EFI_ERROR Guardando Acta Renting " + e.toString());
		     	e.printStackTrace();
		     }catch(Exception e2){
		     }
		     // The file is empty or partial, so its path is not given.
		     saveFile = null;
		}finally{
			// The path is returned from finally; after a download error it is null.
			return saveFile == null ? null : saveFile.getAbsolutePath();
		}
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_insert_email;
	}
}
