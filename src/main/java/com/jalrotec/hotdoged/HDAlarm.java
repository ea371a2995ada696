/*
 * Static helpers that plan the app's AlarmManager wake-ups. setupAlarm schedules the next sync
 * broadcast from the due time of the best candidate server. It works in seconds and converts to
 * milliseconds only when calling am.set. setupBackupAlarm schedules BackupNowService one day after
 * the stored backup time and works in milliseconds. Each method first cancels its own pending
 * intent, so a new call replaces the earlier alarm of that kind. The caller's delay is then added
 * only in the cases shown. dueSelection builds the overdue-server filter used by
 * getNextServerToUpdate.
 */
package com.jalrotec.hotdoged;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.jalrotec.hotdoged.backup.BackupNowService;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ServerEntry;

import java.util.Calendar;

public class HDAlarm {
	
	/**
	 * In seconds; dueSelection multiplies it by 10, so servers due within the next 600 seconds
	 * count as due now.
	 */
	private static final long NEXT_UPDATE_INTERVAL = 60;
	private static final long BACKUP_INTERVAL = 1440;
	private final static String TAG = "HDAlarm";
	
	private static final String SCHEDULED_UPDATE_BROADCAST_RECEIVER = 
            "com.jalrotec.hotdoged.ScheduledUpdateBroadcastReceiver";

	/**
	 * Setup backup alarm
	 * @param delaySeconds Delay before alarm can ring
	 */
	@SuppressLint("InlinedApi")
	public static void setupBackupAlarm(Context context, int delaySeconds) {
		Log.d(TAG, "Setting up backup alarm");
        Calendar cal = Calendar.getInstance();

        // get current time just once
        long curTime = cal.getTimeInMillis();
        
        Log.d(TAG, "Current time: " + curTime);

        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent("com.jalrotec.hotdoged.backup_now", null, context, BackupNowService.class);
        // Lets the intent reach the app even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

        // Always cancel update if one exists
        am.cancel(pIntent);
        
        // The cancel above runs first, so disabling backups also removes a backup alarm that is
        // already pending.
        if(!isBackupSchedulingEnabled(context)){
        	Log.d(TAG, "Backup schedule not enabled, quitting");
        	return;
        }
        
		// Defaults to 0, which yields a time on the day after the epoch. That is never later than
		// now, so the clamp below moves it to now plus 10 seconds.
		long alarmTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("backup_time", 0) + DateUtils.DAY_IN_MILLIS;
		
		if(alarmTime <= curTime){
			alarmTime = curTime + 10000;
		}
		
		// The delay is added after the clamp, so it applies even to the 10-second fallback.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime + delaySeconds * 1000, pIntent);
		
        Log.d(TAG, "Backup planned for time: " + 
        			alarmTime/1000 + " (in " + ((alarmTime - curTime) / 1000) + " seconds)");
		
	}

	public static void setupAlarm(Context context, int delaySeconds) {
		Log.d(TAG, "Setting up alarm");
        Calendar cal = Calendar.getInstance();

        // get current time just once and pass it to all methods
        long curTime = cal.getTimeInMillis() / 1000;
        
        Log.d(TAG, "Current time: " + curTime);

        // Minutes to wait before retrying, with a default of 10.
        int retryInterval = Utils.getIntPrefValue(context, "retry_interval", 10);
        
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(SCHEDULED_UPDATE_BROADCAST_RECEIVER);
        // Built the same way each call, so the cancel below matches and removes the alarm set last
        // time.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Always cancel update if one exists
        am.cancel(pIntent);
        
        if(!isSchedulingEnabled(context)){
        	Log.d(TAG, "Schedule not enabled, quitting");
        	return;
        }
        
        // With no active connection, retry after retryInterval minutes, e.g. 10 gives curTime +
        // 600 seconds.
        if(!isConnected(context)){
        	Log.d(TAG, "Network not available at the moment. " + 
    				"Time of next sync: in " + retryInterval + " minutes.");
            am.set(AlarmManager.RTC_WAKEUP,
    				(curTime + 60 * retryInterval) * 1000, pIntent);
        	return;
        }
        
        ServerEntry server; 
        		
        try {
        	server = getNextServerToUpdate(context, curTime);
        	Log.d(TAG, "getNextServerToUpdate returned: " + (server == null ? "null" : server.toString())); 
		} catch (HotdogedException e) {
			Log.e(TAG, "Error getting server update list: " + e.getMessage());
			Utils.showToast(context, e.getMessage());
			// A failed lookup retries in one hour, not after retryInterval.
			am.set(AlarmManager.RTC_WAKEUP, 
					(curTime + 3600) * 1000, pIntent);
			return;
		}
        
        if(server == null){        	
    		Log.d(TAG, "No server updates scheduled. " + 
    					"Time of next sync: in " + retryInterval + " minutes.");
            am.set(AlarmManager.RTC_WAKEUP,
    				(curTime + 60 * retryInterval) * 1000, pIntent);
        	return;
        }
        
        // last_sync is in seconds and schedule_time in minutes, e.g. last_sync 1000 and
        // schedule_time 30 give 2800.
        long alarmTime = server.getLast_sync() + server.getSchedule_time() * 60;
        
		// Overdue: wait retryInterval minutes plus the delay. Exactly now: wait only the delay. In
		// the future: the delay is ignored.
		if(alarmTime < curTime){
			alarmTime = curTime + retryInterval * 60 + delaySeconds;
		} else if (alarmTime == curTime) {
			alarmTime += delaySeconds;
		}
		
        am.set(AlarmManager.RTC_WAKEUP,
				(alarmTime) * 1000, pIntent);
        Log.d(TAG, "Wakeup planned for time: " + 
        			alarmTime + " (in " + (alarmTime - curTime) + " seconds)");
		
	}
	
	

	/**
	 * Check whether network connection is available
	 * @param context App context
	 * @return whether connection is available
	 */
	private static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager
        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Check whether automatic update scheduling is enabled
	 */
	private static boolean isSchedulingEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("schedule_enabled", false);
	}
	
	/**
	 * Check whether automatic backup schedule is enabled
	 */
	private static boolean isBackupSchedulingEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("backup_enabled", false);
	}

	/**
	 * Servers due at startTime, with t = last_sync + schedule_time * 60 in the projection. Also
	 * read by the sync service's synctype 6.
	 */
	public static String dueSelection(long startTime) {
		return "(t < " + (startTime + NEXT_UPDATE_INTERVAL * 10) + " or t is null) and " +
				"_id is not null and (schedule_time is not null and " + 
				"schedule_time > 0) and " + 
				"server_active == 1";
	}

	/**
	 * Returns the active scheduled server with the lowest t, looking first at servers already due
	 * and then at later ones. Returns null if there are none.
	 */
	private static ServerEntry getNextServerToUpdate(Context context, long startTime) 
			throws HotdogedException {
		
		Uri serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/servers");
		Uri serverUri;
		
		Cursor cursor = null;
		try {

			// Ordered by t, so the first row is the most overdue server, or the one due soonest
			// within the 600-second window.
			cursor = context.getContentResolver().query(serversUri, 
					new String[]{"_id", 
								"last_sync + schedule_time * 60 as t",
								"category_name"}, 
					//Update overdue servers first
					dueSelection(startTime), 
					null, "t");
			if(cursor.moveToFirst()){
				// The server URI is built from the category name and _id, the same form
				// ContentUpdatedReceiver reads the category from.
				serverUri = Uri.parse("content://com.jalrotec.hotdoged.provider/"
							+ cursor.getString(2) + "/servers/" + cursor.getInt(0));
				return new ServerEntry(context, serverUri);
			}
			
			//if no overdue servers found get any minimum scheduled

			cursor.close();
			
			// Reached only when the first query found nothing. Its rows therefore all have t of at
			// least startTime + 600, and the earliest of them comes first.
			cursor = context.getContentResolver().query(serversUri,
					new String[] { "_id",
							"last_sync + schedule_time * 60 as t",
							"category_name" },
					"(t >= "
							+ startTime
							+ " or t is null) and "
							+ "_id"
							+ " is not null and (schedule_time is not null and "
							+ "schedule_time > 0) and "
							+ "server_active == 1", null, "t");

			if (cursor.moveToFirst()) {
				serverUri = Uri.parse("content://com.jalrotec.hotdoged.provider/"
						+ cursor.getString(2) + "/servers/" + cursor.getInt(0));
				return new ServerEntry(context, serverUri);
			}

		} catch (Exception e) {
			throw new HotdogedException(e);
		} finally {
			if(cursor != null && ! cursor.isClosed())
				cursor.close();
		}
		
		// Neither query matched, so no active server has a schedule.
		return null;
		
	}





	
}
