package com.jalrotec.hotdoged.nntp;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrotec.hotdoged.NotificationItem;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.v.HDAppCompatActivity;

/**
 * Settings of the group named by the "groupuri" extra (&lt;cat&gt;/servers/&lt;sid&gt;/groups/&lt;gid&gt;).
 * An empty codepage or a keep limit of 0 means the server's value.
 */
public class ConfigureGroupActivity extends HDAppCompatActivity {
	private Uri groupUri;
	private EditText etCodepage, etKeepAmount, etKeepDays, etDescription;
	private CheckBox cbPurgeRead;
	private Spinner spNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_group);
		groupUri = Uri.parse(getIntent().getStringExtra("groupuri"));
		etCodepage = (EditText) findViewById(R.id.editTextCodepage);
		etKeepAmount = (EditText) findViewById(R.id.editTextKeepAmount);
		etKeepDays = (EditText) findViewById(R.id.editTextKeepDays);
		etDescription = (EditText) findViewById(R.id.editTextDescription);
		cbPurgeRead = (CheckBox) findViewById(R.id.checkBoxPurgeRead);
		spNotify = (Spinner) findViewById(R.id.spinnerNotify);
		// Spinner position = NotificationType ordinal, the value of the "notify" column.
		ArrayAdapter<NotificationItem.NotificationType> na = new ArrayAdapter<NotificationItem.NotificationType>(this,
				android.R.layout.simple_spinner_item, NotificationItem.NotificationType.values());
		na.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spNotify.setAdapter(na);
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Cursor c = getContentResolver().query(groupUri, null, null, null, null);
		if (c.moveToFirst()) {
			getSupportActionBar().setTitle(c.getString(c.getColumnIndex("name")));
			etCodepage.setText(c.getString(c.getColumnIndex("server_codepage")));
			etKeepAmount.setText(String.valueOf(c.getInt(c.getColumnIndex("keep_msg_amount_per_group"))));
			etKeepDays.setText(String.valueOf(c.getInt(c.getColumnIndex("keep_msg_days_per_group"))));
			cbPurgeRead.setChecked(c.getInt(c.getColumnIndex("purge_read")) == 1);
			spNotify.setSelection(c.getInt(c.getColumnIndex("notify")));
			etDescription.setText(c.getString(c.getColumnIndex("description")));
		}
		c.close();
	}

	private void save() {
		ContentValues cv = new ContentValues();
		cv.put("server_codepage", etCodepage.getText().toString().trim());
		cv.put("keep_msg_amount_per_group", ConfigureServerActivity.number(etKeepAmount, 0));
		cv.put("keep_msg_days_per_group", ConfigureServerActivity.number(etKeepDays, 0));
		cv.put("purge_read", cbPurgeRead.isChecked() ? 1 : 0);
		cv.put("notify", spNotify.getSelectedItemPosition());
		cv.put("description", etDescription.getText().toString());
		getContentResolver().update(groupUri, cv, null, null);
		setResult(RESULT_OK);
		finish();
	}
}
