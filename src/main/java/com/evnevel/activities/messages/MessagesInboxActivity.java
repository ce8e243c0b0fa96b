package com.evnevel.activities.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ui.MultiLineListviewItem;
import com.evnevel.activities.ui.MultilineArrayAdapter;
import com.evnevel.business.CMessageIn;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists incoming messages with the highest key first and opens the tapped one in MessageActivity.
 */
public class MessagesInboxActivity extends EfiActivity implements AdapterView.OnItemClickListener
{
	private ListView lwMessages = null;
	private Map<Integer, CMessageIn> listMessages = new HashMap<Integer, CMessageIn>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Array con todos los datos (separados por 2 líneas)
		ArrayList<MultiLineListviewItem> values = new ArrayList<MultiLineListviewItem>();
		
		// Keys are sorted in natural order, so every key must be Comparable with the others or
		// Arrays.sort throws.
		Object[] keys = Global.business().getIncomingMessages().keySet().toArray();
		// Sort array
		Arrays.sort(keys);
		
		int newKey = 0;
		// Recorrer lista de mensajes (del más reciente al más antiguo) y añadirlos al array de 2 líneas
		for(int indexMessages = Global.business().getIncomingMessages().size()-1 ; indexMessages >= 0 ; indexMessages--)
		{
			CMessageIn message = Global.business().getIncomingMessages().get(keys[indexMessages]);
			
			// Añadir uno para 2 líneas solamente de información
			listMessages.put(newKey, message);
			values.add(new MultiLineListviewItem(message.dateTimeMessage, message.text));
			
			newKey++;
		}
		
		// Obtener la lista de mensajes
		lwMessages = (ListView)findViewById(R.id.lwServices);
		
		MultilineArrayAdapter adapter = new MultilineArrayAdapter(this, R.layout.message_list_row, values);
		lwMessages.setAdapter(adapter);
		
		// Asignar Listener para la selección del mensaje
		lwMessages.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id)
	{
		// Establecer mensaje actual y abrir su detalle
		Global.business().setCurrentMessage(listMessages.get(position));

		Intent myIntent = new Intent(this, MessageActivity.class);
	    startActivity(myIntent);
	}
	
	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_messages_inbox;
	}
}
