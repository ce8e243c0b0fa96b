/*
 * Displays the photo at the stored picture path full-screen in a zoomable view, and the options
 * menu lets the user upload or delete it. Upload runs in a background AsyncTask and reports
 * nothing when done. Delete asks for confirmation, removes the file, resets the stored path and
 * closes the screen. Volume-down stops sound playback and back closes the screen.
 */
package com.evnevel.activities.pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.evnevel.Global;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;
import com.evnevel.utils.imagezoom.controls.ImageViewTouch;

import evnevel.com.R;

import java.io.File;

public class Picture extends Activity
{
	ImageViewTouch mImage;
	Button mButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Global.instance.obtainSvcAc = false;
		
		// Window features must be requested before setContentView, so this call and the fullscreen
		// flag come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try
		{
			setContentView(R.layout.picture);

			// Cargar la imagen con Glide
			mImage = null;
			mImage = (ImageViewTouch) findViewById(R.id.imageZoom);
			String path = "file://" + Global.getPicturePath();
			Log.write(Picture.this, "Abriendo foto " + path);
			Glide.with(this).load(path).into(mImage);
		} catch (Exception e)
		{
			Log.write(Picture.this, e);
		}
	}

	/**
	 * Returning true consumes volume-down and back; every other key returns false without calling
	 * the superclass handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			Sound.stop();
			return true;
		}

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.picture_menu, menu);
	    return true;
	}  
	    
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
		switch(item.getItemId())
	    {
	    	case R.id.sendPinctureItem:
	    		// Upload starts only when the business layer reports a connection; otherwise an
	    		// error message is shown and no task is started.
	    		if(Global.business().isConnected()) // Si hay conexión a internet, enviar la foto
				executeAsyncTask(new UploadImageThread());
	    		else
	    			Utils.showMessage(this, getString(R.string.internet_conection_error), "EvneVel");
	    		
	    		return true;
	        case R.id.deletePinctureItem:
	        	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.delete_picture_question))
				       .setTitle("EvneVel")
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int id)
				           {
				        		// Borrar el fichero de la foto y limpiar su ruta
				        	   try
				        	   {
				        		   // The return value of delete is not checked, so the path is
				        		   // reset and the screen closes whether or not the file was
				        		   // removed.
				        		   String path = Global.instance.getPicturePath();
					        	   File file = new File(path);
								   file.delete();
								   mImage = null;
								   System.gc();
					        	   Global.instance.setPicturePath("");
					        	   finish();
				        	   }
								catch(Exception e)
								{
									Log.write(Picture.this, e);
								}
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int id)
				           {
				           }
				       });
				
				AlertDialog alert = builder.create();
				try
				{
					// If showing the dialog throws, the exception is printed and the menu item
					// still counts as handled.
					alert.show();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
		        
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Raw AsyncTask whose result is ignored, so upload success or failure is not shown to the
	 * user.
	 */
	private class UploadImageThread extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			uploadImage();
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {}
	}
	
	private void uploadImage()
	{
		Global.ws().uploadImage(Global.instance.picturePath);
	}
	
	private void executeAsyncTask(AsyncTask task)
	{
		// From Honeycomb on, plain execute runs tasks one at a time on a serial executor, so the
		// thread pool executor lets the upload run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			task.execute();
	}
	
}
