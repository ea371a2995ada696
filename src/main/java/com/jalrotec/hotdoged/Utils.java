package com.jalrotec.hotdoged;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.util.TextUtils;

import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ServerEntry;
import com.jalrotec.hotdoged.v.ScheduleActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Various utilities
 *
 */

public final class Utils {

	/**
	 * Bounding box for changeImageSize: centerInside keeps the aspect ratio and onlyScaleDown
	 * leaves smaller images alone, so a 2048x1024 image becomes 1024x512 and a 640x480 image stays
	 * 640x480.
	 */
	public static final int MAX_IMAGE_WIDTH = 1024;
	public static final int MAX_IMAGE_HEIGHT = 768;
	/**
	 * JPEG quality on Bitmap.compress's 0 to 100 scale.
	 */
	public static final int DEFAULT_IMAGE_COMPRESS_RATIO = 80;
	/**
	 * Kept as strings because the wrap-size preferences are stored as strings and parsed with
	 * Integer.valueOf in getQuotingLineSize.
	 */
	public static final String FTN_WRAP_DEFAULT_LINE_SIZE = "72";
	public static final String NNTP_WRAP_DEFAULT_LINE_SIZE = "72";

	// Returns user defined purge period
	public static int getPurgePeriod(Context context) {
		return getIntPrefValue(context, "purge_period", 12);
	}

	// Returns preferences value as integer. If that preference is
	// unset, setting with default value to preferences
	// and returns it.
	public static int getIntPrefValue(Context context, String key, int defaultValue) {
		// The first read stores the default, so later reads and any preference screen see a value;
		// commit writes synchronously before the value is read back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(key)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, String.valueOf(defaultValue));
			editor.commit();
		}
		// Parsed in base 10; a stored string that is not a number throws NumberFormatException to
		// the caller.
		int rc = Integer.valueOf(prefs.getString(key, String.valueOf(defaultValue)), 10);
		Log.d("getIntPrefValue", "Key: " + key + ", value: " + rc);
		return rc;
	}

	// Sets preference value as integer
	public static void setIntPrefValue(Context context, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Written as a string so getIntPrefValue can read it back with getString; an int stored
		// under the same key would make getString throw ClassCastException.
		editor.putString(key, String.valueOf(value));
		editor.commit();
	}

	// Parses full article, puts every line of it's headers to headersMap
	// and returns the headers string
	public static String getMessageHeadersFromFullArticle(String fullArticle,
			String quoting, String categoryName, HashMap<String, String> headersMap) {
		// Stays null when any argument is null, when the category is neither ftn nor nntp, or when
		// an nntp article has a quoting value other than NNTP, FTN or NONE.
		String headers = null;
		if ((fullArticle != null) && (quoting != null) && (categoryName != null) && (headersMap != null)) {
			if (categoryName.equalsIgnoreCase("ftn")) {
				// In FTN mail headers are the leading lines started with \001
				int end = 0;
				// When the first character is not \001, end stays 0, headers becomes "" and
				// headersMap is left unchanged.
				if ((fullArticle.length() > 0) && (fullArticle.charAt(0) == 1)) {
					// This mail has headers starting with \001, trying to separate them
					while (end <= fullArticle.length()) {
						try {
							// end holds the position of a newline, and the character after it
							// decides whether the header run continues.
							end = fullArticle.indexOf("\n", end);
							if (end >= 0) {
								// If the newline is the last character, charAt(end + 1) throws;
								// the catch then adds one, so end equals the length and the whole
								// text counts as headers.
								if ((end < fullArticle.length()) && fullArticle.charAt(end + 1) == 1) {
									end++;
									// next line starts with \001, so continue parsing
								} else {
									// We found line that not starts with \001
									end++;
									break;
								}
							} else {
								// End of text, whole article is headers
								end = fullArticle.length();
								break;
							}
						} catch (Exception e) {
							Log.e("getMessageHeadersFromFullArticle", "Exception: " + e.getMessage() + " in message:\n" + fullArticle);
							// Something wrong with message format, stop parsing here
							end++;
							break;
						}
					}
				}

				try {
					// Example "\001A: 1\n\001B: 2\nbody": the newline at 5 is followed by \001, so
					// end becomes 6; the next newline at 11 is followed by 'b', so end becomes 12
					// and headers are the first 12 characters, including the final newline.
					headers = fullArticle.substring(0, end);
					String[] sa = headers.split("\\n");
					for (int i = 0; i < sa.length; i++) {
						// First empty line means headers end for real
						if (sa[i].length() == 0)
							break;
						// The split is made at the first colon with its optional space, and the
						// limit of 2 keeps later colons in the value: "Subject: Re: hi" gives key
						// "Subject" and value "Re: hi". In FTN keys the leading \001 stays part of
						// the key.
						String[] hkv = sa[i].split(": ?", 2);
						if (hkv.length == 2) {
							headersMap.put(hkv[0], hkv[1]);
						}
					}
				} catch (Exception e) {
				}

			} else if (categoryName.equalsIgnoreCase("nntp")) {
				if (quoting.equalsIgnoreCase("NNTP") ||
						quoting.equalsIgnoreCase("FTN") ||
						quoting.equalsIgnoreCase("NONE")) {
					headers = "";
					// The header block ends at the first blank line ("\n\n"), or with the text when
					// there is none. The body is never scanned.
					int headersEnd = fullArticle.indexOf("\n\n");
					// Example "A: 1\nB: 2\n\nbody": "\n\n" is found at 9, so only "A: 1\nB: 2" is
					// split into header lines.
					String[] sa = fullArticle.substring(0, headersEnd < 0 ? fullArticle.length() : headersEnd).split("\\n");
					for (int i = 0; i < sa.length; i++) {
						// First empty line means headers end for real
						if (sa[i].length() == 0)
							break;
						// A separator goes in before each line except the first, so the rebuilt
						// header string has no trailing newline.
						headers += i > 0 ? "\n" : "";
						headers += sa[i];
						String[] hkv = sa[i].split(": ?", 2);
						if (hkv.length == 2) {
							headersMap.put(hkv[0], hkv[1]);
						}
					}
				}
			}
		}
		return headers;
	}

	// Returns integer value for text field width if wrapping quoting is enabled
	// and 0 if not
	public static int getQuotingLineSize(Context context, String quoting) {
		// Returns 0 for a null or unrecognised quoting, or when wrapping is switched off; the wrap
		// switches default to true, so a fresh install gets 72.
		int size = 0;
		if (quoting != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (quoting.equalsIgnoreCase("ftn")) {
				if (prefs.getBoolean("ftn_edit_wrap_quoting", true)) {
					size = Integer.valueOf(prefs.getString("ftn_wrap_line_size", FTN_WRAP_DEFAULT_LINE_SIZE), 10);
				}
			} else if (quoting.equalsIgnoreCase("nntp")) {
				if (prefs.getBoolean("nntp_edit_wrap_quoting", true)) {
					size = Integer.valueOf(prefs.getString("nntp_wrap_line_size", NNTP_WRAP_DEFAULT_LINE_SIZE), 10);
				}
			}
			Log.d("getQuotingLineSize", "size = " + size);
		}
		return size;
	}

	// Show configure server activity.
	public static void runCfgServer(Context context, Uri serverUri, String cfgServerActivity) throws HotdogedException {
		try {
			// The caller supplies the action string; a missing activity or a null serverUri ends
			// up wrapped in HotdogedException.
			Intent intent = new Intent(cfgServerActivity);
			intent.putExtra("serveruri", serverUri.toString());
			context.startActivity(intent);
		} catch (Exception e) {
			throw new HotdogedException(e);
		}
	}

	/**
	 * Works like runCfgServer, but passes the group URI in the "groupuri" extra.
	 */
	public static void runCfgGroup(Context context, Uri groupUri, String cfgGrpActivity) throws HotdogedException {
		try {
			Intent intent = new Intent(cfgGrpActivity);
			intent.putExtra("groupuri", groupUri.toString());
			context.startActivity(intent);
		} catch (Exception e) {
			throw new HotdogedException(e);
		}
	}

	// Fill notifications list for every group returned by notifUri
	public static void fillNotifications(Context context, Uri notifUri, ArrayList<NotificationItem> notifications) throws HotdogedException {
		Cursor cursor = null;
		try {
			// Rows come sorted by category, server and group name; any failure, including a null
			// cursor, is rethrown with only the message text.
			cursor = context.getContentResolver().query(notifUri, null, null, null, "category_id, server_name, group_name");
			if (cursor.moveToFirst())
				do {
					NotificationItem p  = new NotificationItem();
					int idGroup = cursor.getInt(cursor.getColumnIndex("group_id"));
					int idServer = cursor.getInt(cursor.getColumnIndex("server_id"));
					String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
					p.setGroupId(idGroup);
					p.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
					p.setServerName(cursor.getString(cursor.getColumnIndex("server_name")));
					p.setNotificationType(cursor.getInt(cursor.getColumnIndex("notification")));
					// The server and group URIs are built from the row's category name and ids, in
					// the same form the provider paths use elsewhere in this class.
					Uri serverUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/servers/" + idServer);
					Uri groupUri = Uri.withAppendedPath(serverUri, "groups/" + idGroup);
					p.setGroupUri(groupUri);
					p.setServerUri(serverUri);
					// The position is the list size before the add, so it always equals the item's
					// index, even when the list already held entries.
					p.setPosition(notifications.size());
					notifications.add(p);
				} while (cursor.moveToNext());
		} catch (Exception e) {
			throw new HotdogedException("Error getting notification list: " + e.getMessage());
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
	}

	// Save to group info the highest message id as last notified mark.
	public static void updateLastNotified(Context context, Uri groupUri) throws HotdogedException {
		// Done before the update, so if the lookup fails nothing is written to the group.
		int lastMsg = getLastMsg(context, groupUri);
		ContentValues cv = new ContentValues();
		cv.put("last_notified", lastMsg);
		try {
			context.getContentResolver().update(groupUri, cv, null, null);
			Log.d("updateLastNotified", "Updated notification mark for group: " + groupUri.toString());
		} catch (Exception e) {
			throw new HotdogedException("Error updating notification for group " + groupUri + ": " + e.getMessage());
		}
	}

	// Returns highest _id for given group
	public static int getLastMsg(Context context, Uri groupUri) throws HotdogedException {
		Cursor cursor = null;
		try {
			Uri itemsUri = Uri.withAppendedPath(groupUri, "items");
			// The projection asks for the largest _id among the group's items.
			cursor = context.getContentResolver().query(itemsUri, new String[] { "max(_id)" }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);						
			} else {
				// This exception is raised inside the try block, so the catch below wraps it again
				// in a new HotdogedException.
				throw new HotdogedException("Error getting items for group " + groupUri);
			}
		} catch (Exception e) {
			throw new HotdogedException(e);
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
	}

	// Updates last notified mark for every group uri passed
	// in the "updatelastnotified" intent extra.
	public static void updateLastNotifiedIfNeeded(Context context, Intent intent) {
		// The extra is a string array of group URIs. Only HotdogedException is caught: the first
		// failure stops the loop, leaves earlier groups updated and shows the message as a toast.
		if (intent.hasExtra("updatelastnotified")) {
			try {
				String[] groups = intent.getStringArrayExtra("updatelastnotified");
				for (String group: groups) {
					Uri groupUri = Uri.parse(group);
					Utils.updateLastNotified(context, groupUri);
				}
			} catch (HotdogedException e) {
				Log.e("updateLastNotifiedIfNeeded", e.getMessage());
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Fill SheduleItem array with all servers from provider
	public static void fillScheduler(Context context, Uri serversUri, ArrayList<ScheduleActivity.SheduleItem> sheduleItems) throws HotdogedException {
		Cursor cursor = null;
		try {
			// Rows are ordered by category, then server name; schedule_time fills the item's
			// interval.
			cursor = context.getContentResolver().query(serversUri, null, null, null, "category_id, server_name");
			if (cursor.moveToFirst())
				do {
					ScheduleActivity.SheduleItem p  = new ScheduleActivity.SheduleItem();
					int idServer = cursor.getInt(cursor.getColumnIndex("_id"));
					String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
					p.setServerName(cursor.getString(cursor.getColumnIndex("server_name")));
					p.setInterval(cursor.getInt(cursor.getColumnIndex("schedule_time")));
					p.setServerId(idServer);
					p.setCategoryName(categoryName);
					Uri serverUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/servers/" + idServer);
					p.setServerUri(serverUri);
					sheduleItems.add(p);
					Log.d("fillScheduler", "Item added: " + p.toString());
				} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new HotdogedException("Error getting schedule list: " + e.getMessage());
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
	}

	// Returns theme according settings
	public static int getTheme(Context context) {
		// Any unset or unknown theme name falls back to the white theme.
		String themeName = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "white");
		if (themeName.equalsIgnoreCase("black")) {
			return R.style.Theme_Hdblacktheme;
		} else if (themeName.equalsIgnoreCase("blue")) {
			return R.style.Theme_Hdbluetheme;
		} else {
			return R.style.Theme_Hdwhitetheme;
		}
	}
	// Asks receivers to update the addressbook
	@SuppressLint("InlinedApi")
	public static void sendABUpdateBroadcast(Context context) {
		Intent intent = new Intent("com.jalrotec.hotdoged.update_addressbook");
		// FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications get the broadcast
		// too; the lint suppression covers this constant's newer API level.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

	// Returns all distinct names from address book.
	public static String[] getNamesFromAB(Context context) throws HotdogedException {
		ArrayList<String> rc = new ArrayList<String>();
		Cursor cursor = null;
		try {
			Uri addressesUri = Uri.parse("content://com.jalrotec.hotdoged.provider/addresses/");
			// The projection string carries the "distinct" keyword so repeated names are asked for
			// once, ordered by name.
			cursor = context.getContentResolver().query(addressesUri, new String[] { "distinct name" }, null, null, "name");

			if (cursor.moveToFirst())
				do {
					String item = cursor.getString(0);
					rc.add(item);
				} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new HotdogedException("Error getting addresses list: " + e.getMessage());
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
		// With no rows the result is an empty array, never null.
		return rc.toArray(new String[0]);
	}

	// Returns all distinct addresses from address book, for given category if categoryId is not negative.
	public static String[] getAddressesFromAB(Context context, long categoryId) throws HotdogedException {
		ArrayList<String> rc = new ArrayList<String>();
		Cursor cursor = null;
		try {
			Uri addressesUri = Uri.parse("content://com.jalrotec.hotdoged.provider/addresses/");
			cursor = context.getContentResolver().query(addressesUri,
					new String[] { "distinct address" }, categoryId >= 0 ? "category_id = " + categoryId : null,
							null, "address");
			if (cursor.moveToFirst())
				do {
					String item = cursor.getString(0);
					rc.add(item);
				} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new HotdogedException("Error getting addresses list: " + e.getMessage());
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
		return rc.toArray(new String[0]);
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Can be null when no network is active, which isConnectedWifi checks before using it.
		return cm.getActiveNetworkInfo();
	}

	// Returns true if active connection is WIFI
	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	// Returns boolean marker for check that we should re-wrap unquoted
	// due to preferences.
	public static boolean wrapUnquoted(Context context, String quoting) {
		boolean result = false;
		if (!TextUtils.isEmpty(quoting)) {
			// Reads a key such as "nntp_wrap_unquoted". It defaults to 1 (on) for nntp and 0 for
			// every other quoting, and the first read stores that default.
			int rc = Utils.getIntPrefValue(context, quoting + "_wrap_unquoted", quoting.equalsIgnoreCase("nntp")?1:0);
			result = (rc != 0);
		}
		return result;
	}

	// Convert content uri to real path
	public static String getPath(Context context, Uri uri) throws HotdogedException {

		if( uri == null ) {
			// Thrown before the try block, so a null uri is not wrapped in HotdogedException.
			throw new IllegalArgumentException("Uri cannot be null");
		}

		try {
			String res = "unknown";
			Uri filePathUri = uri;
			// A null scheme makes compareTo throw, and the failure comes back as
			// HotdogedException.
			if( uri.getScheme().compareTo("content") == 0 ) {
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				try {
					if( cursor.moveToFirst() ) {
						// Content URIs resolve through the "_data" column; a missing column throws
						// and is wrapped, and an empty cursor leaves the result as "unknown".
						int column_index = cursor.getColumnIndexOrThrow( "_data" );
						filePathUri = Uri.parse( cursor.getString( column_index ) );
						res = filePathUri.getPath();
					}
				} finally {
					cursor.close();
				}

			} else if( uri.getScheme().compareTo("file") == 0 ) {
				res = filePathUri.getPath();

			} else {
				// Any other scheme returns the URI's own path, the same as for file URIs.
				res = filePathUri.getPath();
			}
			return res;
		} catch (Exception e) {
			throw new HotdogedException("Error getting path for the uri " + uri.toString() + ": " + e.getMessage());
		}
	}

	// Returns path of a resized image in temp folder
	public static String changeImageSize(Context context, @NotNull String fileName) throws HotdogedException {
		try {
			FileOutputStream fos;
			String imageUrl = "file://" + fileName;
			String name = new File(fileName).getName();

			// Only the last extension is removed ("a.b.png" becomes "a.b"); a name starting with
			// its only dot, such as ".png", is kept whole and becomes ".png.jpg".
			int point = name.lastIndexOf('.');
			String fNamePart;
			if (point > 0)
				fNamePart = name.substring(0, point);
			else
				fNamePart = name;
			// The output always goes to the cache directory as a .jpg, so two sources with the
			// same base name overwrite each other's result.
			String newFileName = context.getCacheDir() + "/" + fNamePart + ".jpg";
			fos = new FileOutputStream(newFileName);
			try {
				// Picasso's get() loads synchronously and refuses to run on the main thread, so
				// this must be called from a background thread; that IllegalStateException is not
				// an IOException and is not wrapped.
				Picasso.with(context).load(imageUrl).resize(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT).onlyScaleDown().centerInside().get().compress(Bitmap.CompressFormat.JPEG, DEFAULT_IMAGE_COMPRESS_RATIO, fos);
			} finally {
				fos.close();
			}
			return newFileName;
		} catch (IOException e) {
			throw new HotdogedException("Error resizing image: " + e.getMessage());
		}
	}

	// Shows a long toast from any thread; a toast needs the main looper
	public static void showToast(final Context context, final String text) {
		// The post returns at once, and the toast appears when the main thread runs the Runnable.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	// Universal copy to clipboard
	public static void copyTextToClipboard(Context context, String text) {
		// Before Honeycomb only the text-only android.text.ClipboardManager exists; later versions
		// store a labelled ClipData instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard =  (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard =  (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("HotdogEd clipboard", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	// Fill array of servers for given category. Can throw an exception
	public static List<ServerEntry> getServers(Context context, String categoryName) throws HotdogedException {
		List<ServerEntry> servers = new ArrayList<ServerEntry>();
		// categoryName is placed straight into the provider path, and each row's _id becomes one
		// ServerEntry, sorted by server_name.
		Uri serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/servers");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(serversUri, new String[] { "_id" }, null, null, "server_name");
			if (cursor.moveToFirst())
				do {
					long serverId = cursor.getLong(0);
					// Each entry gets the server's own URI, made by appending the id to the
					// servers URI.
					servers.add(new ServerEntry(context, Uri.withAppendedPath(serversUri, String.valueOf(serverId))));
				} while (cursor.moveToNext());
		} catch (Exception e) {
			String msg = "Error loading server list: " + e.getMessage();
			throw new HotdogedException(msg);
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
		return servers;
	}

	// Fill array of groups for given server. Can throw an exception
	public static List<GroupEntry> getServerGroups(Context context, Uri serverUri) throws HotdogedException {
		List<GroupEntry> groups = new ArrayList<GroupEntry>();
		// Groups are listed under the server's "groups" path and sorted by name; each id becomes
		// one GroupEntry built from that group's URI.
		Uri groupsUri = Uri.withAppendedPath(serverUri, "groups");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(groupsUri, new String[] { "_id" }, null, null, "name");
			if (cursor.moveToFirst())
				do {
					long groupId = cursor.getLong(0);
					groups.add(new GroupEntry(context, Uri.withAppendedPath(groupsUri, String.valueOf(groupId))));
				} while (cursor.moveToNext());
		} catch (Exception e) {
			String msg = "Error loading group list: " + e.getMessage();
			throw new HotdogedException(msg);
		} finally {
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
		return groups;
	}
}
