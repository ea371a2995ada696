package com.jalrotec.hotdoged.export;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * One row of the servers table, read through the provider. NULL numbers read as 0.
 */
public class ServerEntry {
	private final ContentValues row;
	private final Uri serverUri;

	/**
	 * Loads servers/&lt;id&gt; or &lt;category&gt;/servers/&lt;id&gt;. The short form looks the category
	 * up, so getServerUri is always the category form.
	 */
	public ServerEntry(Context context, Uri uri) throws HotdogedException {
		row = Utils.getRow(context, uri, null, null, null, "Server not found: " + uri);
		List<String> segments = uri.getPathSegments();
		String category = segments.size() > 2 ? segments.get(0) : Utils.getCategoryNameById(context, getCategory_id());
		serverUri = Uri.parse(Utils.PROVIDER + category + "/servers/" + get_id());
	}

	public long get_id() {
		return Utils.asLong(row, "_id");
	}

	public int getCategory_id() {
		return Utils.asInt(row, "category_id");
	}

	public String getServer_codepage() {
		return row.getAsString("server_codepage");
	}

	public String getServer_ip() {
		return row.getAsString("server_ip");
	}

	public String getServer_name() {
		return row.getAsString("server_name");
	}

	public boolean isServer_active() {
		return Utils.asInt(row, "server_active") == 1;
	}

	public boolean isServer_auth_enable() {
		return Utils.asInt(row, "server_auth_enable") == 1;
	}

	public int getKeep_msg_amount_per_group() {
		return Utils.asInt(row, "keep_msg_amount_per_group");
	}

	public int getKeep_msg_days_per_group() {
		return Utils.asInt(row, "keep_msg_days_per_group");
	}

	/** Epoch seconds of the last sync, 0 when never. */
	public long getLast_sync() {
		return Utils.asLong(row, "last_sync");
	}

	/** Sync interval in minutes. */
	public int getSchedule_time() {
		return Utils.asInt(row, "schedule_time");
	}

	/** content://…/&lt;category&gt;/servers/&lt;_id&gt; */
	public Uri getServerUri() {
		return serverUri;
	}

	@Override
	public String toString() {
		return "ServerEntry[" + serverUri + ", " + getServer_name() + " (" + getServer_ip() + "), last_sync "
				+ getLast_sync() + ", schedule_time " + getSchedule_time() + "]";
	}
}
