/*
 * Lets the user choose which newsgroups of one server to subscribe to. onCreate reads the server
 * URI from the "server" extra and fills a list from a GroupListAdapter, which is re-filtered as
 * the user types. On back or OK, saveSubscribtion compares the adapter's checked and unchecked
 * groups with the groups the content provider already stores under that server URI. It inserts the
 * newly checked groups, deletes the unchecked ones that were stored, and returns the server URI as
 * the result. The adapter is retained across configuration changes, and only the filter text goes
 * into the saved bundle.
 */
package com.jalrotec.hotdoged.nntp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.v.HDAppCompatActivity;

import java.util.ArrayList;

public class SubscribeActivity extends HDAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_subscribe);

		// Every group query, insert and delete below builds its URI by appending a path to this
		// server URI.
		serverUri = Uri.parse(getIntent().getStringExtra("server"));
		etFilter = (EditText) findViewById(R.id.editTextFilter);
		lvGroups = (ListView) findViewById(R.id.listViewGroups);

		if (savedInstanceState != null && getLastCustomNonConfigurationInstance() != null) {
			// After a configuration change the retained adapter is reused, which keeps the checked
			// state. Only the filter text comes from the bundle. After the process was killed
			// nothing is retained and the list is loaded anew.
			adapter = (GroupListAdapter) getLastCustomNonConfigurationInstance();
			String filter = savedInstanceState.getString("filter");
			adapter.setFilter(filter);
			etFilter.setText(filter);
		} else {
			adapter = new GroupListAdapter(this, serverUri);
		}

		lvGroups.setAdapter(adapter);
		// Added after the restored text is set, so setText above does not fire it; the restored
		// filter reaches the adapter through the direct setFilter call.
		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				adapter.setFilter(arg0.toString());
			}

		});
		
	}
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.setData(serverUri);
		// Any exception while saving turns the result into RESULT_CANCELED, but the server URI is
		// returned in both cases.
		try {
			saveSubscribtion();
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, data);
		}
		super.onBackPressed();
	}
	
	/**
	 * Works as a diff against the database, with matching done by GroupListItem.equals. Example:
	 * the database holds a and b, and the user checks b and c and unchecks a. Then c is inserted,
	 * a is deleted and b is left alone.
	 */
	private void saveSubscribtion () {
		// 1. Try to add
		// 1.1 Fetch currently subscribed groups
		ArrayList<GroupListItem> dbGroups = fetchDBSubscribedGroups(serverUri);
		// 1.2 Get groups to add
		ArrayList<GroupListItem> toAdd = new ArrayList<GroupListItem>();
		toAdd.addAll(adapter.getCheckedGroups());
		// 1.3 Filter already added
		removeEquals(toAdd, dbGroups);
		// 1.4 Subscribe
		subscribeToGroups(toAdd);
	
		// 2. Try to delete
		// 2.1 Get groups to delete
		ArrayList<GroupListItem> toDelete = new ArrayList<GroupListItem>();
		toDelete.addAll(adapter.getUncheckedGroups());
		// 2.2 Find subscribed for deletion
		toDelete.retainAll(dbGroups);
		// 2.3 Delete
		unsubscribeFromGroups(toDelete);
		
		// The unsubscribe count is taken after unsubscribeFromGroups has dropped the items without
		// a database id, so it counts only the groups actually deleted.
		Toast.makeText(this, "Subscribed: " + toAdd.size() + "\nUnsubscribed: " + toDelete.size(), Toast.LENGTH_SHORT).show();
	}
	
	private void unsubscribeFromGroups(ArrayList<GroupListItem> toDelete) {
		// Iterates over a copy so that items can be removed from toDelete inside the loop without
		// a ConcurrentModificationException.
		for (GroupListItem groupListItem : new ArrayList<GroupListItem>(toDelete)) {
			if (groupListItem.getDbId() >= 0) {
				Uri groupToDelUri = Uri.withAppendedPath(serverUri, "groups/" + groupListItem.getDbId());
				getContentResolver().delete(groupToDelUri, null, null);
			} else {
				Log.d("unsubscribeToGroups()", "Could not unsubscribe from: " + groupListItem);
				toDelete.remove(groupListItem);
			}
		}
		Log.d("unsubscribeToGroups()", "Unsubscribed from: " + toDelete.toString());
	}

	private void subscribeToGroups(ArrayList<GroupListItem> toAdd) {
		ContentValues cv = new ContentValues();
		for (GroupListItem groupListItem : toAdd) {
			// One ContentValues is reused for every insert, so it is cleared first to drop the
			// previous group's values.
			cv.clear();
			cv.put("name", groupListItem.getName());
			cv.put("grouptype_id", 20);
			
			Uri groupsUri = Uri.withAppendedPath(serverUri, "groups");
			Uri gUri = getContentResolver().insert(groupsUri, cv);
			Log.d("subscribeToGroups()", "Subscribed to: " + groupListItem + ", " + gUri);
		}
	}

	/**
	 * Removes from theList, in place, every element equal to some element of toCheckList; if
	 * either list is null, nothing changes. Removal works on a copy because theList cannot shrink
	 * while it is being iterated.
	 */
	public static void removeEquals(ArrayList<GroupListItem> theList, ArrayList<GroupListItem> toCheckList) {
		if (theList == null || toCheckList == null) {
			return;
		}
		
		ArrayList<GroupListItem> backupList = new ArrayList<GroupListItem>(theList);
		for (GroupListItem l1Group : theList) {
			for (GroupListItem l2Group : toCheckList) {
				if (l2Group.equals(l1Group))
					backupList.remove(l1Group);
			}
		}
		theList.clear();
		theList.addAll(backupList);
	}

	public ArrayList<GroupListItem> fetchDBSubscribedGroups(Uri serverUri) {
		Uri groups = Uri.withAppendedPath(serverUri, "groups");
		Cursor cursor = getContentResolver().query(groups, null, null, null, null);
		
		// Sized to the row count, since each row adds exactly one item.
		ArrayList<GroupListItem> items = new ArrayList<GroupListItem>(cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				GroupListItem item = new GroupListItem(id, name, 0L);
				items.add(item);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return items;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_group_subscribe, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// OK goes through onBackPressed, so it saves and sets the result exactly as the back key
		// does.
		case R.id.item_ok:
			onBackPressed();
			break;
		// Cancel finishes without saving, so the checked state in the adapter is discarded.
		case R.id.item_cancel:
			Intent data = new Intent();
			data.setData(serverUri);
			setResult(RESULT_CANCELED, data);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// ---------------------------------------------------------
	// Private fields
	// ---------------------------------------------------------
	private EditText etFilter;
	private Uri serverUri;
	private ListView lvGroups;
	private GroupListAdapter adapter;

	// ---------------------------------------------------------
	// Saved states
	// ---------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the filter text is stored here; the adapter with its checked state travels through
		// onRetainCustomNonConfigurationInstance instead.
		outState.putString("filter", etFilter.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onCreate gets this object back from getLastCustomNonConfigurationInstance after a
		// configuration change.
		return adapter;
	}

}
