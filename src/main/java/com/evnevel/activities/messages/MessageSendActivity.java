package com.evnevel.activities.messages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;

import evnevel.com.R;

/**
 * Free-text message composer. The send button stays disabled while a send is in progress.
 */
public class MessageSendActivity extends EfiActivity
{
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(MessageSendActivity.this);
  	    progressDialog.setCancelable(false);
  	    progressDialog.setTitle("EvneVel");
  	    progressDialog.setMessage("Enviando mensaje..."); 
  	    
  	    // Si hay sesión de usuario y la activación de audio está activada
  	    if(Global.business()!=null && Global.instance.preferences.isVoiceControlActive())
  	    {
			// Started on a separate thread, and only when a business session exists and voice
			// control is enabled in preferences.
			new Thread(new Runnable() {
			    public void run() {
			    	startVoiceRecognitionActivity();
			    }
			}).start();
  	    }
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    Button btnSend = (Button)findViewById(R.id.btnSend);
	    // Re-enabled on every resume, so a send still running when the user left does not keep the
	    // button locked.
	    btnSend.setEnabled(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dictated text goes into the message, which the driver then sends; it is not a command here.
		if(requestCode == Global.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			((EditText)findViewById(R.id.txtText)).setText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClickSend(View v)
	{
		EditText edit = (EditText)findViewById(R.id.txtText);
		String text = edit.getText().toString();
		
		// Text that is only whitespace counts as empty. Otherwise the untrimmed text is sent.
		if(text.trim().isEmpty())
		{
			Utils.showMessage(this, "No puedes enviar un mensaje vac\u00edo", "Evnevel");
		}
		else
		{
			SendMessageTask sendMessage = new SendMessageTask();
			sendMessage.execute(text);
		}
	}
	
	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_message_send;
	}
	
	/**
	 * Task encargado de enviar el mensaje de texto al servidor
	 */
	private class SendMessageTask extends AsyncTask<String, String, String>
	{
		protected void onPreExecute()
		{
			// Deshabilitar botón enviar
			Button btnSend = (Button)findViewById(R.id.btnSend);
			// Disabled before the request starts so that repeated taps cannot send duplicates.
			btnSend.setEnabled(false);
			
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				Thread.sleep(1000); // Esperar 1 segundo (para que pueda verlo el usuario)
				
				// Enviar mensaje al webservices
				return Global.ws().sendMessage(params[0]);
			}
			catch(Exception e)
			{
				// Any failure, including an interrupted sleep, returns null. onPostExecute reports
				// null as a send error.
				return null;
			}
		}
		
		protected void onPostExecute(String result)
		{
			// Cancelar si el usuario ya no está en el activity
			if(!isActive())return;
			
			progressDialog.dismiss();
			
			// Habilitar botón enviar
			Button btnSend = (Button)findViewById(R.id.btnSend);
			btnSend.setEnabled(true);
			
			// Only null counts as failure. Any non-null response, whatever it contains, is treated
			// as sent.
			if(result==null)
			{
				Utils.showMessage(MessageSendActivity.this, "ErrorActivity enviando mensaje. Int\u00e9ntelo m\u00e1s tarde", "Evnevel");
			}
			else
			{
				Toast.makeText(MessageSendActivity.this, "Mensaje enviado correctamente", Toast.LENGTH_LONG).show();
			}
		}
	}
}
