package com.evnevel.activities.messages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;

import evnevel.com.R;

/**
 * Status screen. Exactly one of the jam, eating and free buttons is disabled to mark the current
 * messageStatus: 0, 1 or 2.
 */
public class MessagesActivity extends EfiActivity
{
	private Button btnJam;
	private Button btnEating;
	private Button btnFree;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		btnJam = (Button)findViewById(R.id.btnJam);
		btnEating = (Button)findViewById(R.id.btnEating);
		btnFree = (Button)findViewById(R.id.btnFree);
		
		// Inicializamos todos los botones habilitados
		btnJam.setEnabled(true);
		btnEating.setEnabled(true);
		btnFree.setEnabled(true);
		
		// Deshabilitamos el botón que estaba seleccionado
		switch(Global.instance.messageStatus)
		{
			// Any messageStatus other than 0, 1 or 2 leaves all three buttons enabled.
			case 0:
				btnJam.setEnabled(false);
			break;
			case 1:
				btnEating.setEnabled(false);
			break;
			case 2:
				btnFree.setEnabled(false);
			break;
		}
		
		
		progressDialog = new ProgressDialog(MessagesActivity.this);
  	  	progressDialog.setCancelable(false);
  	  	progressDialog.setTitle("EvneVel");
  	  	progressDialog.setMessage("Enviando mensaje...");
	}
	
	public void onClickJam(View v)
	{
		// Deshabilitamos botón atasco y establecemos estado a 0
		Global.instance.messageStatus = 0;
		v.setEnabled(false);
		// Habilitamos los otros botones
		btnEating.setEnabled(true);
		btnFree.setEnabled(true);
		// Enviamos mensaje al servidor
		SendMessageTask task = new SendMessageTask();
		// Each status has a fixed code: 0 sends 00001, 1 sends 00002 and 2 sends 00003.
		task.execute("SYSTEM_MSG:00001");
	}
	
	public void onClickEating(View v)
	{
		// Deshabilitamos botón comida y establecemos estado a 1
		Global.instance.messageStatus = 1;
		v.setEnabled(false);
		// Habilitamos los otros botones
		btnJam.setEnabled(true);
		btnFree.setEnabled(true);
		// Enviamos mensaje al servidor
		SendMessageTask task = new SendMessageTask();
		task.execute("SYSTEM_MSG:00002");
	}
	
	public void onClickFree(View v)
	{
		// Deshabilitamos botón libre y establecemos estado a 2
		Global.instance.messageStatus = 2;
		v.setEnabled(false);
		// Habilitamos los otros botones
		btnEating.setEnabled(true);
		btnJam.setEnabled(true);
		// Enviamos mensaje al servidor
		SendMessageTask task = new SendMessageTask();
		task.execute("SYSTEM_MSG:00003");
	}
	
	public void onClickIncomingMessages(View v)
	{
		Intent myIntent = new Intent(this, MessagesInboxActivity.class);
	    startActivity(myIntent);
	}
	
	public void onClickMessageSend(View v)
	{
		Intent myIntent = new Intent(this, MessageSendActivity.class);
	    startActivity(myIntent);
	}
	
	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_messages;
	}
	
	/**
	 * Task encargado de enviar el mensaje de texto al servidor
	 */
	private class SendMessageTask extends AsyncTask<String, String, String>
	{
		protected void onPreExecute()
		{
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
				return null;
			}
		}
		
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
				
			if(result==null)
			{
				Utils.showMessage(MessagesActivity.this, "ErrorActivity enviando mensaje. Int\u00e9ntelo m\u00e1s tarde", "Evnevel");
				
				// En caso de error en el envío de mensaje, habilitar todos los botones
				btnJam.setEnabled(true);
				btnEating.setEnabled(true);
				btnFree.setEnabled(true);
			}
			else
			{
				Toast.makeText(MessagesActivity.this, "Mensaje enviado correctamente", Toast.LENGTH_LONG).show();
			}
		}
	}
}
