/*
 * Lists a fixed default-sound entry followed by every .mp3 file in the EvneVel/Sounds folder on
 * external storage. Tapping a row stores that sound's path in preferences, plays it through
 * Sound.play, waits one second and closes the screen. filesPath runs parallel to the list rows,
 * offset by the default entry.
 */
package com.evnevel.activities.configuration;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ui.MultiLineListviewItem;
import com.evnevel.activities.ui.MultilineArrayAdapter;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundSelectActivity extends EfiActivity implements AdapterView.OnItemClickListener
{
	private ListView lwFiles = null;		
	/**
	 * Full paths of the listed files, one step behind the list: list row n maps to filesPath index
	 * n-1, because row 0 is the fixed default entry.
	 */
	private List<String> filesPath = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ArrayList<MultiLineListviewItem> items = new ArrayList<MultiLineListviewItem>();
		
		String path = "Sonido por defecto";
		String info = this.getString(R.string.duration) + " 2.0 " + this.getString(R.string.seconds);
		items.add(new MultiLineListviewItem(path, info));
		
		for (String file : getFiles())
		{
			// Only the part after the last slash is shown, so "/x/EvneVel/Sounds/beep.mp3" is
			// listed as "beep.mp3".
			path = file.substring(file.lastIndexOf("/") + 1);
			filesPath.add(file);			
			items.add(new MultiLineListviewItem(path, ""));
		}
				
		lwFiles = (ListView)findViewById(R.id.lwSounds);		
		lwFiles.setAdapter(new MultilineArrayAdapter(this, R.layout.listviewrow, items));		
		lwFiles.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) 
	{		
		// Row 0 stores an empty path for the default sound; any other row stores its full file
		// path.
		if (pos == 0)
			Global.instance.preferences.setSoundPath ("");
		else
			Global.instance.preferences.setSoundPath (filesPath.get(pos - 1));
		Sound.play(this);
		try
		{
			// Blocks the calling thread for one second before finish closes the screen.
			Thread.sleep(1000);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}

	private List<String> getFiles()
	{
		List<String> soundFiles = new ArrayList<String>();
		
		String root = Environment.getExternalStorageDirectory().toString();		
		// The path is <external storage>/EvneVel/Sounds. It is created when absent, so a
		// first visit shows only the default entry.
		File file = new File(root + "/EvneVel/Sounds");
		if (file.exists())
		{
			File[] files = file.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					// The match is case-sensitive and can fall anywhere in the name, so "beep.MP3"
					// is skipped while "beep.mp3.old" is kept.
					if (files[i].exists() && files[i].getName().contains(".mp3"))			
						soundFiles.add(files[i].getPath());
				}
			}
		}
		else
			file.mkdirs();
		
		return soundFiles;
	}
		
	@Override
	public int getLayoutResource() 
	{
		return R.layout.activity_sound_select;
	}
}
