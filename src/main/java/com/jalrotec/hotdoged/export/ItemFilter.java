/*
 * Loads one stored filter row through the content resolver and turns some of its conditions into
 * an SQL WHERE fragment. The constructor copies every column into fields. toString then adds a
 * condition for each non-empty group, from and to value, joined with " and ", and uses
 * relationToString to map each relation code to an operator with an escaped, quoted value. Before
 * that, substitute rewrites values containing %ME%: it asks the provider for the server's user
 * name and caches it in myName. toString returns an empty string when none of those three values
 * is set, and null if building any condition fails.
 */
package com.jalrotec.hotdoged.export;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ItemFilter {
	private static final String TAG = "ItemFilter";
	/**
	 * Path segment 0 becomes category_name and getMyName reads segment 2 as the server id, so %ME%
	 * substitution needs a URI with at least three segments.
	 */
	private Uri filterUri;
	private Context context;
	private long _id;
	private int group_id;
	private String name;
	private String description;
	// filter from <GROUP> <RELATION> <VALUE>
	private String group_v;
	/**
	 * For group, from and to, the *_rid code (1 to 10) picks the SQL operator in relationToString
	 * and the paired *_v field supplies the right-hand value.
	 */
	private int group_rid;
	private String from_v;
	private int from_rid;
	private String to_v;
	private int to_rid;
	private String subject_v;
	private int subject_rid;
	private int date_v;
	private int date_rid;
	private String message_id_v;
	private int message_id_rid;
	// if filter is combined with other filter, like
	// 'f1 AND|OR f2'
	// combining keyword represents in next_filter_condition field
	private String next_filter_condition;
	private String category_name;

	/**
	 * Throws HotdogedException when uri is null, when the query returns no row, or when reading a
	 * column fails. The not-found exception is caught by the catch below and rethrown with the
	 * "Error fetching filter info:" prefix.
	 */
	public ItemFilter(Context context, Uri uri) throws HotdogedException {
		this.context = context;
		this.filterUri = uri;
		if (uri == null)
			throw new HotdogedException("Bad URI: " + uri);
		this.category_name = uri.getPathSegments().get(0);
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				this._id = c.getLong(c.getColumnIndex("_id"));
				this.group_id = c.getInt(c.getColumnIndex("group_id"));
				this.name = c.getString(c.getColumnIndex("name"));
				this.description = c.getString(c.getColumnIndex("description"));
				this.group_v = c.getString(c.getColumnIndex("group_v"));
				this.group_rid = c.getInt(c.getColumnIndex("group_rid"));
				this.from_v = c.getString(c.getColumnIndex("from_v"));
				this.from_rid = c.getInt(c.getColumnIndex("from_rid"));
				this.to_v = c.getString(c.getColumnIndex("to_v"));
				this.to_rid = c.getInt(c.getColumnIndex("to_rid"));
				this.subject_v = c.getString(c.getColumnIndex("subject_v"));
				this.subject_rid = c.getInt(c.getColumnIndex("subject_rid"));
				this.date_v = c.getInt(c.getColumnIndex("date_v"));
				this.date_rid = c.getInt(c.getColumnIndex("date_rid"));
				this.message_id_v = c.getString(c.getColumnIndex("message_id_v"));
				this.message_id_rid = c.getInt(c
						.getColumnIndex("message_id_rid"));
				// Every loaded filter starts with OR as its combining keyword; only
				// setNext_filter_condition changes it.
				this.next_filter_condition = "OR";
				c.close();
			} else {
				throw new HotdogedException("Filter with ID "
						+ uri.getLastPathSegment() + " not found");
			}
		} catch (Exception e) {
			// c is still null if the query itself threw; the exception from close is then ignored,
			// so the original message is what gets reported.
			try {
				c.close();
			} catch (Exception e2) {
			}
			throw new HotdogedException("Error fetching filter info: "
					+ e.getMessage());
		}
	}

	/**
	 * Stays null until substitute first meets %ME%. If getMyName throws, it stays null and the
	 * next substitution queries again.
	 */
	private String myName;

	@Override
	public String toString() {
		try {
			// Example: group_v "comp.lang" with rid 1 and from_v "Ann" with rid 3 give: group_id
			// in (select _id from groups where name  = 'comp.lang') and from_name  like '%Ann%'.
			// The double spaces appear because each operator string starts with a space.
			String filter = "";
			if (!TextUtils.isEmpty(this.group_v)) {
				filter += filter.length() > 0 ? " and " : "";
				filter += "group_id in (select _id from groups where name "
						+ relationToString(this.group_rid, this.group_v) + ")";
			}
			if (!TextUtils.isEmpty(this.from_v)) {
				filter += filter.length() > 0 ? " and " : "";
				filter += "from_name "
						+ relationToString(this.from_rid, substitute(this.from_v));
			}
			if (!TextUtils.isEmpty(this.to_v)) {
				filter += filter.length() > 0 ? " and " : "";
				filter += "to_name "
						+ relationToString(this.to_rid, substitute(this.to_v));
			}
			return filter;
		} catch (Exception e) {
			Log.e(TAG, "Filter conversion failed: " + e.getMessage());
			return null;
		}
	}

	// replaces the %ME% placeholder with the server's user name
	private String substitute(String value) throws HotdogedException {
		String res = value;
		if (value.contains("%ME%")) {
			if (myName == null)
				myName = getMyName();
			res = value.replace("%ME%", myName);
		}
		return res;
	}

	/**
	 * Returns user_name from the first row, and the return inside try still runs the finally
	 * block, so the cursor is closed on every path. Query errors are wrapped; an empty result
	 * falls through to the not-found exception.
	 */
	private String getMyName() throws HotdogedException {
		Uri uri = android.net.Uri.parse("content://com.jalrotec.hotdoged.provider/"
				+ filterUri.getPathSegments().get(0) + "/servers/"
				+ filterUri.getPathSegments().get(2));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri,
					new String[] { "user_name" }, null,
					null, null);
			if (c.moveToFirst())
				return c.getString(0);
		} catch (Exception e) {
			throw new HotdogedException(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		throw new HotdogedException("Server info not found for server: " + uri);
	}

	/**
	 * Replacing the URI changes which server getMyName queries, but not category_name, which the
	 * constructor fixed.
	 */
	public synchronized Uri getFilterUri() {
		return filterUri;
	}

	public synchronized void setFilterUri(Uri filterUri) {
		this.filterUri = filterUri;
	}

	public synchronized int getGroup_id() {
		return group_id;
	}

	public synchronized void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized String getDescription() {
		return description;
	}

	public synchronized void setDescription(String description) {
		this.description = description;
	}

	public synchronized String getGroup_v() {
		return group_v;
	}

	public synchronized void setGroup_v(String group_v) {
		this.group_v = group_v;
	}

	public synchronized int getGroup_rid() {
		return group_rid;
	}

	public synchronized void setGroup_rid(int group_rid) {
		this.group_rid = group_rid;
	}

	public synchronized String getFrom_v() {
		return from_v;
	}

	public synchronized void setFrom_v(String from_v) {
		this.from_v = from_v;
	}

	public synchronized int getFrom_rid() {
		return from_rid;
	}

	public synchronized void setFrom_rid(int from_rid) {
		this.from_rid = from_rid;
	}

	public synchronized String getTo_v() {
		return to_v;
	}

	public synchronized void setTo_v(String to_v) {
		this.to_v = to_v;
	}

	public synchronized int getTo_rid() {
		return to_rid;
	}

	public synchronized void setTo_rid(int to_rid) {
		this.to_rid = to_rid;
	}

	public synchronized String getSubject_v() {
		return subject_v;
	}

	public synchronized void setSubject_v(String subject_v) {
		this.subject_v = subject_v;
	}

	public synchronized int getSubject_rid() {
		return subject_rid;
	}

	public synchronized void setSubject_rid(int subject_rid) {
		this.subject_rid = subject_rid;
	}

	public synchronized int getDate_v() {
		return date_v;
	}

	public synchronized void setDate_v(int date_v) {
		this.date_v = date_v;
	}

	public synchronized int getDate_rid() {
		return date_rid;
	}

	public synchronized void setDate_rid(int date_rid) {
		this.date_rid = date_rid;
	}

	public synchronized String getMessage_id_v() {
		return message_id_v;
	}

	public synchronized void setMessage_id_v(String message_id_v) {
		this.message_id_v = message_id_v;
	}

	public synchronized int getMessage_id_rid() {
		return message_id_rid;
	}

	public synchronized void setMessage_id_rid(int message_id_rid) {
		this.message_id_rid = message_id_rid;
	}

	public synchronized String getCategory_name() {
		return category_name;
	}

	public synchronized long get_id() {
		return _id;
	}

	private String relationToString(int relation, String value) {
		if (value == null)
			throw new IllegalArgumentException(
					"Can't convert relation to string: value is null");
		// 1 EQ, 2 NOE, 3 CTN, 4 NTN, 5 EDW, 6 SWTH, 7 GT, 8 LT, 9 GOE, 10 LOE
		String res = null;
		// sqlEscapeString wraps the value in single quotes and doubles any inner quote; the
		// substring strips the outer pair so each case can add its own quotes and wildcards.
		// Example: O'Neil becomes 'O''Neil', then O''Neil, and rid 1 yields  = 'O''Neil'.
		value = DatabaseUtils.sqlEscapeString(value);
		// remove single quotes from beginning and end
		value = value.substring(1, value.length() - 1);
		// Codes 3 to 6 build LIKE patterns: contains and not-contains wrap the value in %,
		// ends-with puts % in front, and starts-with appends %. Codes 7 to 10 compare quoted text,
		// so the ordering is by string.
		switch (relation) {
		case 1:// EQ
			res = " = '" + value + "'";
			break;
		case 2:// NOE
			res = " <> '" + value + "'";
			break;
		case 3:// CTN
			res = " like '%" + value + "%'";
			break;
		case 4:// NTN
			res = " not like '%" + value + "%'";
			break;
		case 5:// EDW
			res = " like '%" + value + "'";
			break;
		case 6:// SWTH
			res = " like '" + value + "%'";
			break;
		case 7:// GT
			res = " > '" + value + "'";
			break;
		case 8:// LT
			res = " < '" + value + "'";
			break;
		case 9:// GOE
			res = " >= '" + value + "'";
			break;
		case 10:// LOE
			res = " <= '" + value + "'";
			break;
		default:
			throw new IllegalArgumentException(
					"Can't convert relation to string: wrong RID = "
							+ relation + " for value: " + value);
		}
		return res;
	}

	/**
	 * Emits the value unquoted and accepts only codes 1, 2 and 7 to 10; the LIKE codes 3 to 6
	 * reach the exception.
	 */
	private String relationToString(int relation, int value) {
		String res = null;
		// 1 EQ, 2 NOE, 7 GT, 8 LT, 9 GOE, 10 LOE
		switch (relation) {
		case 1:// EQ
			res = " = " + value;
			break;
		case 2:// NOE
			res = " <> " + value;
			break;
		case 7:// GT
			res = " > " + value;
			break;
		case 8:// LT
			res = " < " + value;
			break;
		case 9:// GOE
			res = " >= " + value;
			break;
		case 10:// LOE
			res = " <= " + value;
			break;
		default:
			throw new IllegalArgumentException(
					"Can't convert relation to string: wrong RID = "
							+ relation + " for value: " + value);
		}
		return res;
	}

	/**
	 * Holds the keyword, OR after loading, that joins this filter with the next one.
	 */
	public String getNext_filter_condition() {
		return next_filter_condition;
	}

	public void setNext_filter_condition(String next_filter_condition) {
		this.next_filter_condition = next_filter_condition;
	}

}
