/*
 * Turns a "new messages" broadcast into one status-bar notification per server. onReceive stores
 * the context and, when the new_msgs extra is nonzero, queues checkNewMessages on a static
 * single-thread executor. That background task holds a partial wake lock and checks the
 * notifications_enabled preference. It then loads notification items and counts unread items per
 * group with getNewGroupMsg, merging the results per server through setNotification.
 * showNotifications posts the result. The instance fields context, notifications and
 * serverNotifications are shared between onReceive and that later background run. The run always
 * ends by releasing the wake lock and rescheduling the sync alarm through HDAlarm.
 */
package com.jalrotec.hotdoged;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.v.GroupsView;
import com.jalrotec.hotdoged.v.HotdogedStart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentUpdatedReceiver extends BroadcastReceiver {
	
	final private static String TAG = "ContentUpdatedReceiver";
	
	/**
	 * Shared by every receiver instance, so checks queued by separate broadcasts run one at a
	 * time, in the order they arrive.
	 */
	private static ExecutorService es = Executors.newFixedThreadPool(1);
	
	/**
	 * Filled by Utils.fillNotifications at the start of each background run.
	 */
	private ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem> ();

	/**
	 * Set in onReceive and read later on the executor thread, after onReceive has returned.
	 */
	private Context context;

	/**
	 * Collects, for one server, the title, one text line per group with new items, the group URIs
	 * to mark and the sound and vibration flags. Each flag becomes true if any group's item asks
	 * for it.
	 */
	public class ServerNotification {
		public String nTitle;
		public String nText;
		public String categoryName;
		public Uri serverUri;
		boolean nSound = false;
		boolean nVibro = false;
		public ArrayList<String> groups = new ArrayList<String>();

		/**
		 * Returns the group URIs as an array, the form the "updatelastnotified" intent extra uses.
		 */
		public String [] getGroups(){
			return groups.toArray(new String[0]);
		}
		
	}
	
	/**
	 * Keyed by the group's server id, so groups on the same server share one notification.
	 */
	private HashMap <Integer, ServerNotification> serverNotifications = 
			new HashMap<Integer, ServerNotification>();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		this.context = context;
		
		// A missing extra defaults to 0, which skips both the check and the update broadcast.
		final int newMsgs = intent.getIntExtra("new_msgs", 0);

		Log.d(TAG, "Intent received: " + intent.toString() + ", new messages: " + newMsgs);
		
		if (newMsgs != 0) {
			checkNewMessages();
			// Sent at once, without waiting for the queued check to finish.
			Utils.sendABUpdateBroadcast(context);
		}
	}
	
	private void checkNewMessages(){
		es.execute(new Runnable() {

			@Override
			public void run() {
				
				PowerManager.WakeLock wakeLock = null;
				try {
					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running while the queries and
					// notifications complete.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hotdoged Content Updated WakeLock");
					wakeLock.acquire();

					Log.d(TAG, "WakeLock acquired");
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// Defaults to false. The return below still passes through the finally block,
					// so the alarm is rescheduled even then.
					boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", false);

					if (!notificationsEnabled) {
						Log.d(TAG, "Notifications are not enabled");
						return;
					}
					
					Uri notifUri = Uri.parse("content://com.jalrotec.hotdoged.provider/notifications");
					
					
					//Loop through all notifyable groups
				
					GroupEntry groupEntry;
					try {
						// Cleared before refilling so that items and notification lines from an
						// earlier run on this instance are not processed twice.
						notifications.clear();
						serverNotifications.clear();
						Utils.fillNotifications(context, notifUri, notifications);
						
						for (NotificationItem item : notifications) {
							
							// Items of type NONE are skipped before any group lookup or count
							// query.
							if(item.getNotificationType() == NotificationItem.NotificationType.NONE) {
								continue;
							}
							
							Uri groupUri = item.getGroupUri();
							groupEntry = new GroupEntry(context, groupUri);	
							// Counts only unread items with ids above the group's last notified
							// id.
							int newMsgs = getNewGroupMsg(groupUri, groupEntry.getLast_notified());
							if(newMsgs > 0){
								setNotification(groupEntry, item, newMsgs);
							}
						}
						
						// Called even when no group had new items; showNotifications then clears
						// the earlier notifications and posts nothing.
						showNotifications();

					} catch (HotdogedException e) {
						// Provider and lookup failures are logged and shown as a toast. Any other
						// exception falls to the outer catch and is only printed.
						Log.e(TAG, e.getMessage());
						Utils.showToast(context, e.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} finally {
					wakeLock.release();
					Log.d(TAG, "WakeLock released");
					// Runs after every check, so the next scheduled sync is planned with no extra
					// delay.
					HDAlarm.setupAlarm(context, 0);
				}
			}			
		});
	}
	
	private void showNotifications(){

		// Get a reference to the NotificationManager:
		NotificationManager mNotifyMgr =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, so servers without new items lose their
		// earlier notification.
		mNotifyMgr.cancelAll();

		// The n-th server notification gets tag "com.jalrotec.hotdoged.newMessages.n" and id 5 + n,
		// e.g. tag ".2" with id 7.
		int mNotificationId = 5;
		int num = 0;
		// The default notification sound, added only when a server's sound flag is set.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// HashMap iteration order decides num. A server's tag and id therefore depend on that
		// order, not on its server id.
		for (ServerNotification srvNotif:serverNotifications.values()) {
			// Instantiate a Builder object.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			mBuilder.setSmallIcon(R.drawable.hd_notify);

			mBuilder.setAutoCancel(true);

			mBuilder.setContentTitle(srvNotif.nTitle);
			mBuilder.setContentText(srvNotif.nText);

			// Lights come from preferences; a failure there is logged and does not stop the
			// notification.
			setLED(mBuilder);

			if (srvNotif.nSound) {
				mBuilder.setSound(soundUri);
				Log.d(TAG, "Added sound to notification " + num);
			}

			if (srvNotif.nVibro) {
				// Android reads this as wait 500 ms, vibrate 200, wait 500, vibrate 200.
				mBuilder.setVibrate(new long[] {500, 200, 500, 200});
				Log.d(TAG, "Added vibro to notification " + num);
			}

			Intent resultIntent = new Intent(context, GroupsView.class);
			//Required for intents to trigger separate notifications
			resultIntent.setAction(Long.toString(System.currentTimeMillis()));

			// Opens GroupsView for the notification's server when its category can be loaded. If
			// that fails, the intent is replaced with HotdogedStart, losing the server extras.
			try {

				CategoryManager.Category category = new CategoryManager.Category(context, srvNotif.categoryName);
				GroupsView.putServerExtras(resultIntent, srvNotif.serverUri, category);

			} catch (Exception e) {
				Log.e(TAG, "Category manager not ready: " + e.getMessage());
				resultIntent = new Intent(context, HotdogedStart.class);
			}

			// Added after the fallback, so the group marks are carried whichever activity is
			// opened.
			resultIntent.putExtra("updatelastnotified", srvNotif.getGroups());
			Log.d(TAG, "Intent will update notification marks for groups: " + srvNotif.getGroups());

			// Request code num, together with the unique action set above, keeps each
			// notification's PendingIntent separate.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context,
					num,
					resultIntent,
					0
					);

			mBuilder.setContentIntent(resultPendingIntent);

			// Issue the notification
			mNotifyMgr.notify("com.jalrotec.hotdoged.newMessages." + num, mNotificationId + num, mBuilder.build());

			num++;
		}
	}

	/**
	 * Sets lights from two preferences; lights are on unless notifications_led is false.
	 */
	private void setLED(NotificationCompat.Builder mBuilder){
		try {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean notificationsLed = prefs.getBoolean("notifications_led", true);

			if (notificationsLed) {
				// Parsed as hex, so the default "0000ff" gives 255. A malformed value throws and
				// is caught below, leaving the notification without lights.
				int ledColor = Integer.parseInt(prefs.getString("notifications_led_color", "0000ff"), 16);
				// On for 500 ms, off for 5000 ms.
				mBuilder.setLights(ledColor, 500, 5000);
				Log.d(TAG, "Notification LED color set to " + ledColor);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error setting LED: " + e.getMessage());
		}
	}
	
	/**
	 * Merges one group's count into its server's entry, creating the entry from this item on first
	 * use. Example: groups a with 3 and b with 2 on one server give the text "a: 3\nb: 2".
	 */
	private void setNotification(GroupEntry groupEntry, NotificationItem item, int newMsgs) {
		
		
		ServerNotification srvNotif = serverNotifications.get(groupEntry.getServer_id());

		String groupLine = groupEntry.getName() + ": " + newMsgs;
		
		if(srvNotif == null){
			srvNotif = new ServerNotification();
			srvNotif.nTitle = item.getServerName() + " new messages:";
			srvNotif.serverUri = item.getServerUri();
			// Server URIs have the form provider/category/servers/id, so the first path segment is
			// the category name used later for the GroupsView lookup.
			srvNotif.categoryName = item.getServerUri().getPathSegments().get(0);
		}
		
		//update last notified after notification is shown
		Log.d(TAG, "Added group " + groupEntry.getGroupUri().toString() + " to notification mark updating queue");
		srvNotif.groups.add(groupEntry.getGroupUri().toString());
		
		srvNotif.nText = (srvNotif.nText != null ? srvNotif.nText + "\n" : "") + groupLine;
		
		// Flags are only ever set, never cleared. A later group without sound cannot turn off
		// sound that an earlier group requested.
		switch(item.getNotificationType()){
			case SOUND:
				srvNotif.nSound = true;
				break;
			case VIBRO:
				srvNotif.nVibro = true;
				break;
			case VIBROSOUND:
				srvNotif.nVibro = true;
				srvNotif.nSound = true;
				break;
		}
		
		// Stores a new entry; for an existing one it only replaces the value with the same object.
		serverNotifications.put(groupEntry.getServer_id(), srvNotif);
	}
	
	/**
	 * Count unread items in the group newer than the last notified one
	 *
	 */
	
	private int getNewGroupMsg(Uri groupUri, int last_notified) throws HotdogedException {
		Cursor cursor = null;
		int rc;
		try {
			Uri itemsUri = Uri.withAppendedPath(groupUri, "items");
			cursor = context.getContentResolver().query(itemsUri,
					new String[]{"count(_id)"},
					"_id > ? and read <> 1", new String[]{String.valueOf(last_notified)},
					null
			);
			if (cursor.moveToFirst()) {
				rc = cursor.getInt(0);
				Log.d(TAG, "getNewGroupMsg for group " + groupUri + " returned " + rc);
			} else {
				// An empty cursor is treated as an error. Like every failure here, it is rewrapped
				// in a HotdogedException by the catch below.
				throw new HotdogedException("Error getting items for group " + groupUri);
			}
		} catch (Exception e) {
			throw new HotdogedException(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return rc;
	}
}
