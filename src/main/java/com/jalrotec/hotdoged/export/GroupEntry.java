package com.jalrotec.hotdoged.export;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One row of v_group_&lt;category&gt; (groups columns + unread, last_msg, total), read through the
 * provider. Rows are cached per group URI until clearCache (the provider calls it on deletes and
 * group updates). NULL numbers read as 0.
 */
public class GroupEntry {
	private static final Map<String, ContentValues> cache = new ConcurrentHashMap<String, ContentValues>();
	private final ContentValues row;
	private final Uri groupUri;
	private final Uri serverUri;
	private int last_downloaded;

	/** groupUri: content://…/&lt;category&gt;/servers/&lt;sid&gt;/groups/&lt;gid&gt; */
	public GroupEntry(Context context, Uri groupUri) throws HotdogedException {
		List<String> segments = groupUri.getPathSegments();
		this.groupUri = groupUri;
		this.serverUri = Uri.parse(Utils.PROVIDER + segments.get(0) + "/servers/" + segments.get(2));
		ContentValues cv = cache.get(groupUri.toString());
		if (cv == null) {
			cv = Utils.getRow(context, groupUri, null, null, null, "Group not found: " + groupUri);
			cache.put(groupUri.toString(), cv);
		}
		row = cv;
		last_downloaded = Utils.asInt(row, "last_downloaded");
	}

	/** Group by _id: its server and category are looked up to build the group URI. */
	public GroupEntry(Context context, int groupId) throws HotdogedException {
		this(context, groupUriById(context, groupId));
	}

	private static Uri groupUriById(Context context, int groupId) throws HotdogedException {
		int serverId = Utils.asInt(Utils.getRow(context, Uri.parse(Utils.PROVIDER + "groups/" + groupId),
				new String[] { "server_id" }, null, null, "Group not found: " + groupId), "server_id");
		return Uri.parse(Utils.PROVIDER + Utils.getCategoryNameForServerId(context, serverId) + "/servers/" + serverId
				+ "/groups/" + groupId);
	}

	public static void clearCache() {
		cache.clear();
	}

	public long get_id() {
		return Utils.asLong(row, "_id");
	}

	public int getServer_id() {
		return Utils.asInt(row, "server_id");
	}

	public String getName() {
		return row.getAsString("name");
	}

	public int getGrouptype_id() {
		return Utils.asInt(row, "grouptype_id");
	}

	/** content://…/&lt;category&gt;/servers/&lt;sid&gt; */
	public Uri getServerUri() {
		return serverUri;
	}

	public Uri getGroupUri() {
		return groupUri;
	}

	public String getServer_codepage() {
		return row.getAsString("server_codepage");
	}

	/** NNTP number of the last article stored. */
	public int getLast_downloaded() {
		return last_downloaded;
	}

	/** Changes this object only; Utils.setLastDownloaded writes the row. */
	public void setLast_downloaded(int last_downloaded) {
		this.last_downloaded = last_downloaded;
	}

	public int getKeep_msg_amount_per_group() {
		return Utils.asInt(row, "keep_msg_amount_per_group");
	}

	public int getKeep_msg_days_per_group() {
		return Utils.asInt(row, "keep_msg_days_per_group");
	}

	/** Epoch seconds of the last purge. */
	public long getPurged() {
		return Utils.asLong(row, "purged");
	}

	public boolean isPurge_read() {
		return Utils.asInt(row, "purge_read") == 1;
	}

	public int getUnread() {
		return Utils.asInt(row, "unread");
	}

	public int getLast_notified() {
		return Utils.asInt(row, "last_notified");
	}

	public boolean isInclude_special() {
		return Utils.asInt(row, "include_special") == 1;
	}
}
