package com.jalrotec.hotdoged.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the address book fillers: a subclass supplies the items, updateAddressBook stores those
 * not yet in address_book.
 */
public abstract class ABAbstractUpdater {

	private static final Uri ADDRESSES_URI = Uri.parse(Utils.PROVIDER + "addresses");
	private final Context context;

	/** One address_book row. */
	public static class ABItem {
		public long id;
		public long category_id;
		public String name;
		public String address;
		public String add_info_01;

		@Override
		public String toString() {
			return "ABItem[" + id + ", category " + category_id + ": " + name + " <" + address + ">"
					+ (add_info_01 == null ? "" : ", " + add_info_01) + "]";
		}
	}

	public ABAbstractUpdater(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	protected abstract Iterable<ABItem> getItems() throws HotdogedException;

	/** Deletes every address_book row, category by category. */
	public void clearAddressBook() throws HotdogedException {
		for (String category : Utils.getCategoryNames(context)) {
			context.getContentResolver().delete(Uri.parse(Utils.PROVIDER + category + "/addresses"), null, null);
		}
	}

	/** Inserts each item of getItems() whose category, address and name are not stored yet. */
	public void updateAddressBook() throws HotdogedException {
		ContentResolver cr = context.getContentResolver();
		for (ABItem item : getItems()) {
			Cursor c = cr.query(ADDRESSES_URI, new String[] { "_id" }, "category_id = ? and address = ? and name = ?",
					new String[] { String.valueOf(item.category_id), item.address, item.name }, null);
			try {
				if (!c.moveToFirst()) {
					ContentValues cv = new ContentValues();
					cv.put("category_id", item.category_id);
					cv.put("name", item.name);
					cv.put("address", item.address);
					cv.put("add_info_01", item.add_info_01);
					cr.insert(ADDRESSES_URI, cv);
				}
			} finally {
				c.close();
			}
		}
	}

	/** The addresses/&lt;id&gt; row, null when absent. */
	public static ABItem findDBItem(Context context, long id) throws HotdogedException {
		ContentValues row = Utils.queryRow(context, Uri.parse(Utils.PROVIDER + "addresses/" + id), null, null, null);
		if (row == null) {
			return null;
		}
		ABItem item = new ABItem();
		item.id = Utils.asLong(row, "_id");
		item.category_id = Utils.asLong(row, "category_id");
		item.name = row.getAsString("name");
		item.address = row.getAsString("address");
		item.add_info_01 = row.getAsString("add_info_01");
		return item;
	}
}
