/*
 * Edits one row of the provider's NNTP servers table, or adds a new one, through a form. onCreate
 * binds the views, then either fills them through load when a "serveruri" extra is given or puts
 * in starting values. The Save button runs save, which checks the name and address and inserts or
 * updates the row. It then writes the login and the CryptUtil-encrypted password to a private
 * preferences file, keyed by the row's _id. The two static getters read those keys back, so other
 * code needs only the server's id string to fetch its credentials.
 */
package com.jalrotec.hotdoged.nntp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.CryptUtil;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.v.HDAppCompatActivity;

import java.util.Arrays;

/**
 * Adds a news server (no "serveruri" extra) or edits the one named by "serveruri". The servers
 * table has no login columns: login and password stay in a local preferences file, keyed by the
 * server _id.
 */
public class ConfigureServerActivity extends HDAppCompatActivity {
	private static final String TAG = "ConfigureServerActivity";
	/**
	 * Shared by save and both static getters; the keys inside are "login_<id>" and
	 * "password_<id>".
	 */
	private static final String PREFS = "nntp_server_logins";
	/**
	 * Serves both as the spinner entries and as the stored server_quoting values, so the order
	 * here fixes each value's spinner position.
	 */
	private static final String[] QUOTING = new String[] { "NNTP", "FTN", "NONE" };

	/**
	 * Null while adding a server; set in onCreate when editing, and by save after a successful
	 * insert.
	 */
	private Uri serverUri;
	private EditText etName, etIp, etCodepage, etKeepAmount, etKeepDays, etUserName, etUserAddress,
			etSignature, etDescription, etLogin, etPassword;
	private CheckBox cbActive, cbAuth;
	private Spinner spQuoting;

	public static String getLocalServerLogin(Context context, String serverId) {
		// An id with no saved login gives the empty string rather than null.
		return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("login_" + serverId, "");
	}

	/** The password is stored DES-encrypted by CryptUtil. */
	public static String getLocalServerPassword(Context context, String serverId) {
		try {
			// With no saved password, null is handed to decrypt; anything decrypt throws is caught
			// below and reported as the empty string, so callers get no exception.
			return CryptUtil.decrypt(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("password_" + serverId, null));
		} catch (Exception e) {
			Log.e(TAG, "Can't read password: " + e.getMessage());
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_server);
		etName = (EditText) findViewById(R.id.editTextServerName);
		etIp = (EditText) findViewById(R.id.editTextServerIp);
		etCodepage = (EditText) findViewById(R.id.editTextCodepage);
		etKeepAmount = (EditText) findViewById(R.id.editTextKeepAmount);
		etKeepDays = (EditText) findViewById(R.id.editTextKeepDays);
		etUserName = (EditText) findViewById(R.id.editTextUserName);
		etUserAddress = (EditText) findViewById(R.id.editTextUserAddress);
		etSignature = (EditText) findViewById(R.id.editTextSignature);
		etDescription = (EditText) findViewById(R.id.editTextDescription);
		etLogin = (EditText) findViewById(R.id.editTextLogin);
		etPassword = (EditText) findViewById(R.id.editTextPassword);
		cbActive = (CheckBox) findViewById(R.id.checkBoxActive);
		cbAuth = (CheckBox) findViewById(R.id.checkBoxAuth);
		spQuoting = (Spinner) findViewById(R.id.spinnerQuoting);
		ArrayAdapter<String> qa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, QUOTING);
		qa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spQuoting.setAdapter(qa);
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// The mode depends only on whether the extra is present; its value must be the server
		// row's URI, whose last segment is the _id used in the login keys.
		if (getIntent().hasExtra("serveruri")) {
			serverUri = Uri.parse(getIntent().getStringExtra("serveruri"));
			getSupportActionBar().setTitle("Server settings");
			load();
		} else {
			// A keep limit of 0 makes the sync fetch nothing, so a new server starts with positive ones.
			getSupportActionBar().setTitle("Add server");
			cbActive.setChecked(true);
			etCodepage.setText("UTF-8");
			etKeepAmount.setText("100");
			etKeepDays.setText("30");
		}
	}

	private void load() {
		Cursor c = getContentResolver().query(serverUri, null, null, null, null);
		// An empty cursor leaves the server fields blank, but the local login and password below
		// are still loaded.
		if (c.moveToFirst()) {
			etName.setText(c.getString(c.getColumnIndex("server_name")));
			etIp.setText(c.getString(c.getColumnIndex("server_ip")));
			cbActive.setChecked(c.getInt(c.getColumnIndex("server_active")) == 1);
			etCodepage.setText(c.getString(c.getColumnIndex("server_codepage")));
			cbAuth.setChecked(c.getInt(c.getColumnIndex("server_auth_enable")) == 1);
			etKeepAmount.setText(c.getString(c.getColumnIndex("keep_msg_amount_per_group")));
			etKeepDays.setText(c.getString(c.getColumnIndex("keep_msg_days_per_group")));
			etUserName.setText(c.getString(c.getColumnIndex("user_name")));
			etUserAddress.setText(c.getString(c.getColumnIndex("user_address")));
			// indexOf gives -1 for a null or unknown stored value, and Math.max turns that into 0,
			// which selects "NNTP".
			spQuoting.setSelection(Math.max(0, Arrays.asList(QUOTING).indexOf(c.getString(c.getColumnIndex("server_quoting")))));
			etSignature.setText(c.getString(c.getColumnIndex("signature")));
			etDescription.setText(c.getString(c.getColumnIndex("server_description")));
		}
		c.close();
		// For a URI ending in .../servers/7 this gives "7", the same suffix save used for the
		// keys.
		String id = serverUri.getLastPathSegment();
		etLogin.setText(getLocalServerLogin(this, id));
		etPassword.setText(getLocalServerPassword(this, id));
	}

	/** Writes the row (insert or update), the local login and the Outgoing/Sent groups, then closes. */
	private void save() {
		// Only these two fields are required; trimming means a value of only spaces fails the
		// check.
		String name = etName.getText().toString().trim(), ip = etIp.getText().toString().trim();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(ip)) {
			Toast.makeText(this, "Server name and address are required", Toast.LENGTH_LONG).show();
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("server_name", name);
		cv.put("server_ip", ip);
		cv.put("server_active", cbActive.isChecked() ? 1 : 0);
		cv.put("server_codepage", etCodepage.getText().toString().trim());
		cv.put("server_auth_enable", cbAuth.isChecked() ? 1 : 0);
		// Example: "0", "-5" or "abc" in the field stores 100, while "250" stores 250.
		cv.put("keep_msg_amount_per_group", number(etKeepAmount, 100));
		cv.put("keep_msg_days_per_group", number(etKeepDays, 30));
		cv.put("user_name", etUserName.getText().toString());
		cv.put("user_address", etUserAddress.getText().toString());
		// The adapter holds only QUOTING entries, so this is one of those three strings.
		cv.put("server_quoting", (String) spQuoting.getSelectedItem());
		cv.put("signature", etSignature.getText().toString());
		cv.put("server_description", etDescription.getText().toString());
		try {
			if (serverUri == null) {
				Uri uri = getContentResolver().insert(Uri.parse("content://com.jalrotec.hotdoged.provider/nntp/servers"), cv);
				// A returned URI ending in -1 counts as failure; throwing skips the login write
				// and keeps the screen open with a toast.
				if ("-1".equals(uri.getLastPathSegment())) {
					throw new Exception("Server not added");
				}
				// The new URI is kept so that, if a later step fails, a second Save updates this
				// row instead of inserting another one.
				serverUri = uri;
			} else {
				getContentResolver().update(serverUri, cv, null, null);
			}
			String id = serverUri.getLastPathSegment();
			// commit writes synchronously before finish, so a caller that reads the getters after
			// RESULT_OK sees the new values.
			getSharedPreferences(PREFS, MODE_PRIVATE).edit()
					.putString("login_" + id, etLogin.getText().toString())
					.putString("password_" + id, CryptUtil.encrypt(etPassword.getText().toString()))
					.commit();
			// These calls run for their effect on the server's groups, with types 5 and 6; the ids
			// they return are not used.
			Utils.getSpecialGroupIdForServer(this, 5, serverUri);
			Utils.getSpecialGroupIdForServer(this, 6, serverUri);
			// RESULT_OK is set only after every step above succeeds; any exception goes to the
			// catch and the activity stays open.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			Log.e(TAG, "Error saving server: " + e.getMessage());
			Toast.makeText(this, "Error saving server: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** Positive number typed in the field, else def. */
	static int number(EditText et, int def) {
		try {
			// Trimming lets " 42 " parse; a value too large for an int throws
			// NumberFormatException and so also gives def.
			int n = Integer.parseInt(et.getText().toString().trim());
			return n > 0 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
