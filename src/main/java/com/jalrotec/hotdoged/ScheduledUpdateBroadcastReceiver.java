/*
 * On each broadcast, clears the GroupEntry and ItemEntry caches. It then either skips syncing or
 * starts one sync service per intent name stored in the provider's Categories rows. In both
 * branches it calls HDAlarm.setupAlarm with the retry interval, so a later broadcast follows
 * whether or not a sync ran.
 */
package com.jalrotec.hotdoged;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.ItemEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class ScheduledUpdateBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "ScheduledUpdateBroadcastReceiver";

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent i) {
		Log.d("HDAlarm.Receiver", "Received broadcast: " + i);
		GroupEntry.clearCache();
		ItemEntry.clearCache();
		
		// Minutes, defaulting to 10 and multiplied by 60 below, so the default passes 600.
		int retryInterval = Utils.getIntPrefValue(context, "retry_interval", 10);
		// Sync is skipped only when mobile sync is disabled and Wi-Fi is not connected at the same
		// time.
		if (!canSyncOnMobileNetwork(context) && !Utils.isConnectedWifi(context)) { // if mobile sync is not allowed and there is no Wi-Fi connection
			Log.d(TAG,
					"No Wi-Fi found, not allowed to sync on mobile network. Time of next sync: in "
							+ retryInterval + " minutes.");
			HDAlarm.setupAlarm(context, retryInterval * 60);
		} else {
			String[] syncIntents = getSyncIntents(context);
			// Null means the provider query failed. An empty array means no names are registered
			// yet, so the loop does nothing and only the alarm is set.
			if (syncIntents == null) {
				Log.d(TAG, "No sync. intent names received yet.");
			} else {
				Log.d(TAG, "Intent names for synchronization: " + Arrays.toString(syncIntents));
				for (String intentName : syncIntents) {
					Intent intent = new Intent(intentName);
					// Each request carries synctype 6 and the configured purge period as extras.
					intent.putExtra("synctype", 6);
					intent.putExtra("purgeperiod",
							Utils.getPurgePeriod(context));
					// Lets the broadcast-triggered intent reach packages that are in the stopped
					// state.
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					try {
						// Newer Android versions need an explicit intent for startService, so the
						// implicit action name is resolved to a concrete component first.
						Intent eintent = com.jalrotec.hotdoged.export.Utils
								.createExplicitFromImplicitIntent(context,
										intent);
						context.startService(eintent);
					} catch (Exception e) {
						Toast.makeText(context,
								"Failed to start syncronization: " + e,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			HDAlarm.setupAlarm(context, retryInterval * 60);
		}
	}

	private boolean canSyncOnMobileNetwork(Context context) {
		// A missing preference defaults to 1, so mobile sync is allowed until the user turns it
		// off.
		return Utils.getIntPrefValue(context, "sync_mobile", 1) == 1;
	}

	// get the list of all sync. intent names for synchronization
	private String[] getSyncIntents(Context context) {
		Cursor cursor = null;
		String sourceUriStr = "content://com.jalrotec.hotdoged.provider/Categories";
		Uri srcUri = Uri.parse(sourceUriStr);
		ArrayList<String> rc = new ArrayList<String>();

		try {
			cursor = context.getContentResolver()
					.query(srcUri,
							new String[] { "syncIntentName" },
							null, null, null);
			// A null cursor throws here, is caught below and becomes a null return.
			if (cursor.moveToFirst()) {
				do {
					if (!cursor.isNull(0)) rc.add(cursor.getString(0)); // rows not registered yet have none
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error fetching categories data: " + e.getMessage());
			return null;
		} finally {
			// Runs on both the normal and the error path, so the cursor is closed before either
			// return.
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}

		return rc.toArray(new String[0]);
	}

}
