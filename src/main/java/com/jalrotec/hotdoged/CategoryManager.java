/*
 * A HashMap keyed by String whose values are Category records, each holding one row of the
 * provider's category table. A Category is built either from values passed in directly or by
 * querying the provider URI ending in the category name and copying the first row's columns. All
 * Category fields are final and set once in a constructor, so a built Category never changes.
 */
package com.jalrotec.hotdoged;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalrotec.hotdoged.export.HotdogedException;

import java.util.HashMap;

public class CategoryManager extends HashMap<String, CategoryManager.Category> {
	private static final long serialVersionUID = -191317163007432351L;


	/**
	 * Immutable copy of one category row; the getters return exactly what either constructor
	 * stored.
	 */
	public static class Category {
		private final long dbId;
		private final String name;
		private final String description;
		private final String cfgActivity;
		private final String addSrvActivity;
		private final String cfgSrvActivity;
		private final String cfgGrpActivity;
		private final String subscribeActivity;
		private final String syncIntentName;
		private final int ps_update;
		private final int pg_update;
		private final int writable;

		/**
		 * Stores each argument as given, with no checks or lookups, so null strings stay null.
		 */
		public Category (long dbId,
						 String name,
						 String description,
						 String cfgActivity,
						 String addSrvActivity,
						 String cfgSrvActivity,
						 String cfgGrpActivity,
						 String subscribeActivity,
						 String syncIntentName,
						 int ps_update,
						 int pg_update,
						 int writable){
			this.dbId = dbId;
			this.name = name;
			this.description = description;
			this.cfgActivity = cfgActivity;
			this.addSrvActivity = addSrvActivity;
			this.cfgSrvActivity = cfgSrvActivity;
			this.cfgGrpActivity = cfgGrpActivity;
			this.subscribeActivity = subscribeActivity;
			this.syncIntentName = syncIntentName;
			this.ps_update = ps_update;
			this.pg_update = pg_update;
			this.writable = writable;
		}


		
		/**
		 * Runs the query, copies the columns of the first row and closes the cursor in every case.
		 * Any failure ends in a HotdogedException, including a null cursor or a missing column.
		 */
		public Category(Context context, String categoryName) throws HotdogedException {
			Cursor cursor = null;
			try {
				Uri uri = Uri.parse("content://com.jalrotec.hotdoged.provider/Categories/" + categoryName);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				// Only the first row is read; any further rows are ignored.
				if(cursor.moveToFirst()) {
							dbId = cursor.getLong(cursor.getColumnIndex("_id"));
							name = cursor.getString(cursor.getColumnIndex("name"));
							description = cursor.getString(cursor.getColumnIndex("description"));
							cfgActivity = cursor.getString(cursor.getColumnIndex("cfgActivity"));
							addSrvActivity = cursor.getString(cursor.getColumnIndex("addSrvActivity"));
							cfgSrvActivity = cursor.getString(cursor.getColumnIndex("cfgSrvActivity"));
							cfgGrpActivity = cursor.getString(cursor.getColumnIndex("cfgGrpActivity"));
							subscribeActivity = cursor.getString(cursor.getColumnIndex("subscribeActivity"));
							syncIntentName = cursor.getString(cursor.getColumnIndex("syncIntentName"));
							ps_update = cursor.getInt(cursor.getColumnIndex("ps_update"));
							pg_update = cursor.getInt(cursor.getColumnIndex("pg_update"));
							writable = cursor.getInt(cursor.getColumnIndex("writable"));
				} else {
					// This exception is caught by the catch below and wrapped again, so callers
					// see a HotdogedException whose cause carries the "Category not found"
					// message.
					throw new HotdogedException("Category not found: " + categoryName);
				}
			} catch (Exception e) {
				// Wraps every failure, so this constructor throws nothing but HotdogedException.
				throw new HotdogedException(e);
			} finally {
				// Closing here covers all three outcomes: a found row, a missing row and an
				// exception.
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}

		}



		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getCfgActivity() {
			return cfgActivity;
		}

		public String getAddSrvActivity() {
			return addSrvActivity;
		}

		public String getCfgSrvActivity() {
			return cfgSrvActivity;
		}

		public int getPs_update() {
			return ps_update;
		}

		public long getDbId() {
			return dbId;
		}

		public String getSubscribeActivity() {
			return subscribeActivity;
		}

		public int getPg_update() {
			return pg_update;
		}

		synchronized public String getSyncIntentName() {
			return syncIntentName;
		}

		public String getCfgGrpActivity() {
			return cfgGrpActivity;
		}

		public int getWritable() {
			return writable;
		}


	}
	
	

}
