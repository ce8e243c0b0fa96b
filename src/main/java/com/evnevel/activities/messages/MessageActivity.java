/*
 * Shows the date and text of the business layer's current message in two text fields.
 */
package com.evnevel.activities.messages;

import android.os.Bundle;
import android.widget.EditText;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

public class MessageActivity extends EfiActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EditText txtDate = (EditText) findViewById(R.id.txtDate);
		EditText txtText = (EditText) findViewById(R.id.txtText);

		// Relies on a current message having been set beforehand, as MessagesInboxActivity does in
		// onItemClick before starting this screen.
		txtDate.setText(Global.business().getCurrentMessage().dateTimeMessage);
		txtText.setText(Global.business().getCurrentMessage().text);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_message;
	}
}
