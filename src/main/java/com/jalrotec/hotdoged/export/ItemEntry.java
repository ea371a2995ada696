package com.jalrotec.hotdoged.export;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One row of items_&lt;category&gt;, read through the provider and cached per item URI until
 * clearCache. Columns the category's table lacks (from_addr, to_addr in items_nntp) read as null.
 */
public class ItemEntry {
	private static final Map<String, ContentValues> cache = new ConcurrentHashMap<String, ContentValues>();
	private final ContentValues row;
	private final Uri itemUri;

	/**
	 * itemUri: …/groups/&lt;gid&gt;/items/&lt;id&gt; or &lt;category&gt;/items/&lt;id&gt;. An item not found there
	 * (e.g. moved to another group) is read by its straight id, which getItemUri then returns.
	 */
	public ItemEntry(Context context, Uri itemUri) throws HotdogedException {
		ContentValues cv = cache.get(String.valueOf(itemUri));
		if (cv == null) {
			cv = Utils.queryRow(context, itemUri, null, null, null);
			if (cv == null) {
				itemUri = itemUri2StraightId(context, itemUri);
				cv = Utils.getRow(context, itemUri, null, null, null, "Item not found: " + itemUri);
			}
			cache.put(itemUri.toString(), cv);
		}
		this.row = cv;
		this.itemUri = itemUri;
	}

	/** The cursor's current row; uri is that row's item URI. */
	public ItemEntry(Context context, Cursor cursor, Uri uri) {
		row = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, row);
		itemUri = uri;
	}

	/** content://…/&lt;category&gt;/items/&lt;id&gt; for any item URI of that category. */
	public static Uri itemUri2StraightId(Context context, Uri itemUri) throws HotdogedException {
		return Uri.parse(Utils.PROVIDER + itemUri.getPathSegments().get(0) + "/items/" + itemUri.getLastPathSegment());
	}

	public static void clearCache() {
		cache.clear();
	}

	public Uri getItemUri() {
		return itemUri;
	}

	public long getGroup_id() {
		return Utils.asLong(row, "group_id");
	}

	public boolean isStarred() {
		return Utils.asInt(row, "starred") == 1;
	}

	/** Epoch seconds. */
	public long getDate() {
		return Utils.asLong(row, "date");
	}

	public String getFrom_name() {
		return row.getAsString("from_name");
	}

	public String getFrom_addr() {
		return row.getAsString("from_addr");
	}

	public String getTo_name() {
		return row.getAsString("to_name");
	}

	public String getTo_addr() {
		return row.getAsString("to_addr");
	}

	public String getSubject() {
		return row.getAsString("subject");
	}

	public String getAdd_info_01() {
		return row.getAsString("add_info_01");
	}
}
