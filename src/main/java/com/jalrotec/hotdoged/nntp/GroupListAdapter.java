/*
 * Backs a checkbox list of newsgroups for one server. Construction first loads the groups already
 * stored in the provider (grouptype_id 20) as checked items. It then reads the server row for
 * connection details and starts an AsyncTask that lists every group on the NNTP server through
 * Apache Commons Net. When the task finishes, server groups whose names are not already present
 * are appended unchecked, and a progress dialog covers the wait. groups is the displayed list and
 * backupGroups the full list that setFilter filters from; check changes are written to both.
 */
package com.jalrotec.hotdoged.nntp;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.jalrotec.hotdoged.R;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class GroupListAdapter extends BaseAdapter {
	private static final String NNTP_WILDMAT = "*";
	private final ArrayList<GroupListItem> groups;
	/**
	 * onPostExecute is the only place that fills this list, so it stays empty until the fetch
	 * finishes, and setFilter called earlier leaves nothing to show.
	 */
	private final ArrayList<GroupListItem> backupGroups;
	private Context context;
	private LayoutInflater lInflater;
	private final int resourceId = R.layout.grouplist_item;
	private final Uri serverUri;
	ProgressDialog pd = null;
	/**
	 * Position in the displayed list, or -1 for none; setFilter does not adjust it when the list
	 * changes.
	 */
	private int activeGroup = -1;

	public GroupListAdapter(Context context, Uri uri) {
		super();
		this.serverUri = uri;
		Log.d("GroupListAdapter", "URI received: " + serverUri);
		this.context = context;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pd = new ProgressDialog(context);
		pd.setTitle("Fetching groups");
		pd.setMessage("Fetching newsgroups from server");
		pd.setCancelable(false);
		groups = new ArrayList<GroupListItem>();
		backupGroups = new ArrayList<GroupListItem>();
		fillAllGroups(uri);
	}

	/**
	 * Stored groups are loaded first so the background fetch can skip names already present. The
	 * server row supplies the host and the auth flag; login and password come from
	 * ConfigureServerActivity, keyed by the last URI segment. The dialog is shown only when the
	 * server row exists, and onPostExecute dismisses it.
	 */
	private void fillAllGroups(Uri uri) {
		groups.clear();
		if (uri == null) {
			Toast.makeText(context, "Server not provided", Toast.LENGTH_LONG)
					.show();
			pd.dismiss();
			return;
		}
		fillDBGroups(uri);
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		if (c.moveToFirst()) {
			String serverIp = c.getString(c
					.getColumnIndex("server_ip"));
			Boolean needAuth = c.getInt(c
					.getColumnIndex("server_auth_enable")) == 1;
			String login = ConfigureServerActivity.getLocalServerLogin(context,
					uri.getLastPathSegment());
			String password = ConfigureServerActivity.getLocalServerPassword(
					context, uri.getLastPathSegment());
			new AsynNNTPGroupFetcher().execute(serverIp, needAuth, login,
					password);
			pd.show();
		} else {
			Toast.makeText(context, "Server does not exist", Toast.LENGTH_LONG)
					.show();
		}
		c.close();
	}

	private void fillDBGroups(Uri uri) {
		// Each stored group starts checked and carries its unread count in the item's articles
		// slot.
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(uri, "groups"), null,
				"grouptype_id = ?",
				new String[] { String.valueOf(20) }, null);
		if (c.moveToFirst()) {
			do {
				long id = c.getLong(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("name"));
				GroupListItem item = new GroupListItem(id, name,
						getUnreadMessageCount(id));
				item.setChecked(true);
				groups.add(item);
			} while (c.moveToNext());
		}
		c.close();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	/**
	 * Groups fetched only from the server report -1 here.
	 */
	@Override
	public long getItemId(int position) {
		// returns groups DB id (_id column)
		return groups.get(position).getDbId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// fillInView rewrites the text, typeface, tag, listener and check state, so nothing
		// carries over from a recycled row.
		if (view == null) {
			view = lInflater.inflate(resourceId, parent, false);
		}
		fillInView(position, view, parent);
		return view;
	}

	@Override
	public String toString() {
		String s = "";
		if (groups == null || groups.size() == 0)
			return "[empty]";
		for (GroupListItem group : groups) {
			s += "Item [" + group.toString() + "], ";
		}
		return s;
	}

	/**
	 * Arguments must be passed in the order serverIp (String), needAuth (Boolean), login,
	 * password. doInBackground returns an error string, or null on success, and onPostExecute
	 * shows it as a toast.
	 */
	private class AsynNNTPGroupFetcher extends AsyncTask<Object, Object, Object> {
		private ArrayList<GroupListItem> groupList = new ArrayList<GroupListItem>();
		private String serverIp;
		private Boolean needAuth;
		private String login;
		private String password;

		@Override
		protected Object doInBackground(Object... args) {
			serverIp = (String) args[0];
			needAuth = (Boolean) args[1];
			login = (String) args[2];
			password = (String) args[3];
			Log.d("AsynNNTPGroupFetcher", serverIp + ", " + needAuth + ", "
					+ login);
			NNTPClient nntp = null;
			String error = null;
			try {
				nntp = new NNTPClient("UTF-8");
				nntp.connect(serverIp);
				// Authentication is tried only when a login exists and the server requires it;
				// with needAuth set but no login, listing goes ahead without authenticating.
				if (!TextUtils.isEmpty(login) && needAuth
						&& !nntp.authenticate(login, password)) {
					nntp.disconnect();
					error = "Authentication failed for login " + login;
				} else {
					Iterable<NewsgroupInfo> serverGroups = nntp
							.iterateNewsgroups(NNTP_WILDMAT);
					for (NewsgroupInfo group : serverGroups) {
						String groupName = group.getNewsgroup();
						long articles = group.getArticleCountLong();
						addGroup(groupName, articles);
					}
					nntp.disconnect();
				}
			} catch (SocketException e) {
				error = "Network error: " + e;
			} catch (IOException e) {
				error = "I/O error: " + e;
			} finally {
				// Disconnects when an exception left the client connected; a failure here
				// overwrites any earlier error text.
				if (nntp != null && nntp.isConnected())
					try {
						nntp.disconnect();
					} catch (IOException e) {
						error = "I/O error: " + e;
					}
			}
			return error;
		}

		private void addGroup(String groupName, long articles) {
			GroupListItem item = new GroupListItem(-1, groupName, articles);
			// indexOf uses GroupListItem.equals, which compares names ignoring case, so a server
			// group that matches a stored one is dropped and the stored, checked entry stays.
			int pos = groups.indexOf(item);
			if (pos < 0) {
				item.setChecked(false);
				groupList.add(item);
			}
		}

		@Override
		protected void onPostExecute(Object param) {
			// Each list is sorted on its own before appending, so stored groups come first in name
			// order, followed by the server-only groups in theirs. Partial results are merged even
			// when an error is reported.
			Collections.sort(groupList);
			Collections.sort(groups);
			groups.addAll(groupList);
			// From here on both lists hold the same item objects.
			backupGroups.addAll(groups);
			notifyDataSetChanged();
			pd.dismiss();
			if (param != null)
				Toast.makeText(context,
						"Error fetching NNTP group list: " + param.toString(),
						Toast.LENGTH_LONG).show();
		}
	}

	private void fillInView(int position, View view, ViewGroup parent) {
		final CheckBox cbGroupName = (CheckBox) view
				.findViewById(R.id.checkBoxGroup);
		GroupListItem group = (GroupListItem) getItem(position);
		// For stored groups this is the unread count; for server groups it is the server's article
		// count. Example: 12 shows "comp.lang.java (12)" in bold, while 0 or -1 shows the bare
		// name in normal type.
		long unread = group.getArticles();
		cbGroupName.setText(group.getName() + (unread > 0 ? " (" + unread + ")" : ""));
		if (unread > 0)
			cbGroupName.setTypeface(null, Typeface.BOLD);
		else
			cbGroupName.setTypeface(null, Typeface.NORMAL);
		// The listener finds the item by this name in both lists, because positions in groups
		// shift when setFilter runs.
		cbGroupName.setTag(group.getName());
		cbGroupName
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String groupName = (String) buttonView.getTag();
						int position = getPositionByName(groups, groupName);
						if (position >= 0) {
							groups.get(position).setChecked(isChecked);
						}
						// backup list should reflect check changes too, so
						// they survive filtering
						position = getPositionByName(backupGroups, groupName);
						if (position >= 0) {
							backupGroups.get(position).setChecked(isChecked);
						}
					}
				});
		// Runs after the new listener is set, so any callback it fires writes this item's own
		// state back to it.
		cbGroupName.setChecked(group.isChecked());
	}

	/**
	 * 
	 * @param dbId _id column value in DB
	 * @return 0+ - unread count, -1 - groups table query failed
	 */
	private long getUnreadMessageCount(long dbId) {
		long umc = 0;
		// if groups is not saved yet
		Cursor c = null;
		// Ids of 0 or below skip the query and report 0; a failed query reports -1, and a missing
		// row leaves 0.
		if (dbId > 0)
			try {
				c = context.getContentResolver().query(
						Uri.withAppendedPath(serverUri, "groups/"
								+ String.valueOf(dbId)), null, null, null, null);
				if (c.moveToFirst())
					umc = c.getLong(c.getColumnIndex("unread"));
			} catch (Exception e) {
				umc = -1;
			} finally {
				if (c != null)
					c.close();
			}
		return umc;
	}

	/**
	 * Return position in the group list of the active group.
	 * 
	 * @return position of the active group, < 0 if none
	 */
	public int getActiveGroup() {
		return activeGroup;
	}

	/**
	 * Make group active
	 * 
	 * @param groupPosition
	 *            Position of the displayed group in groups list. 0+ - active
	 *            group, < 0 - no active group
	 */
	public void setActiveGroup(int groupPosition) {
		activeGroup = groupPosition;
	}

	/**
	 * Look through groups list (NOT backup groups list) to find group with
	 * requested DB ID (_id field)
	 * 
	 * @param id
	 *            ID of the group in DB (_id column)
	 * @return position of the group in the list (0+) or -1 if group is not in
	 *         the group list (filtered), or id < 0
	 */
	public int getPositionById(long id) {
		if (id < 0)
			return -1;
		for (int i = 0; i < groups.size(); i++)
			if (groups.get(i).getDbId() == id)
				return i;
		return -1;
	}

	/**
	 * Search group with requested name in a groups list and return position in
	 * case if it was found.
	 * 
	 * @param groups
	 *            group list to search in (groups or backupGroups)
	 * @param name
	 *            - group name
	 * @return position in the group list or (-1) if group is not in the list or
	 *         name is empty
	 */
	public int getPositionByName(ArrayList<GroupListItem> groups, String name) {
		if (TextUtils.isEmpty(name))
			return -1;
		// The match is exact and case-sensitive, unlike GroupListItem.equals; the parameter hides
		// the field of the same name.
		for (int i = 0; i < groups.size(); i++)
			if (groups.get(i).getName().equals(name))
				return i;
		return -1;
	}

	/**
	 * Example: "java" matches "comp.lang.JAVA.help" because both sides are upper-cased. Only a
	 * lone * acts as a wildcard; other characters match literally.
	 */
	public void setFilter(String aFilter) {
		groups.clear();
		if (TextUtils.isEmpty(aFilter)) {
			// restore all groups
			groups.addAll(backupGroups);
			this.notifyDataSetChanged();
		} else if (aFilter.equals(NNTP_WILDMAT)) {
			// wildcard matches all groups
			groups.addAll(backupGroups);
			this.notifyDataSetChanged();
		} else {
			for (GroupListItem i : backupGroups) {
				if (i.getName().toUpperCase().contains(aFilter.toUpperCase()))
					groups.add(i);
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live displayed list, so changes made through it show in the adapter.
	 */
	public ArrayList<GroupListItem> getGroups() {
		return groups;
	}

	public ArrayList<GroupListItem> getCheckedGroups() {
		ArrayList<GroupListItem> checked = new ArrayList<GroupListItem>();
		// Walks backupGroups, so groups hidden by the current filter are still counted.
		for (GroupListItem i : backupGroups)
			if (i.isChecked())
				checked.add(i);
		return checked;
	}

	public ArrayList<GroupListItem> getUncheckedGroups() {
		ArrayList<GroupListItem> unchecked = new ArrayList<GroupListItem>();
		for (GroupListItem i : backupGroups)
			if (!i.isChecked())
				unchecked.add(i);
		return unchecked;
	}
}
