/*
 * Registers the newsgroup plug-in with the host app whenever a broadcast arrives. It passes the
 * "nntp" provider key, its display name, the activity class names for adding and configuring
 * servers, configuring groups and subscribing, and the sync service name to
 * Utils.registerContentProvider. A failed registration ends only in a log entry.
 */
package com.jalrotec.hotdoged.nntp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;

public class StartBCReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The add-server and configure-server names are the same, so one activity serves both.
			Utils.registerContentProvider(
					context, 
					intent, 
					"nntp",
					"Internet Newsgroups", 
					null, 
					ADD_SERVER_ACTIVITY_NAME, 
					CFG_SERVER_ACTIVITY_NAME, 
					CFG_GROUP_ACTIVITY_NAME,
					CFG_SUBSCRIBE_ACTIVITY_NAME, 
					SYNC_INTENT_NAME,
					1, 1, 1);	
		} catch (HotdogedException e) {
			// A HotdogedException is logged under TAG and not rethrown, so onReceive always
			// returns normally.
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	// ---------------------------------------------------------
	// Private fields
	// ---------------------------------------------------------
	private static final String CFG_SERVER_ACTIVITY_NAME = "com.jalrotec.hotdoged.nntp.ConfigureServerActivity";
	private static final String CFG_GROUP_ACTIVITY_NAME = "com.jalrotec.hotdoged.nntp.ConfigureGroupActivity";
	private static final String CFG_SUBSCRIBE_ACTIVITY_NAME = "com.jalrotec.hotdoged.nntp.SubscribeActivity";	
	private static final String TAG = "nntpbcr";
	private static final String ADD_SERVER_ACTIVITY_NAME = "com.jalrotec.hotdoged.nntp.ConfigureServerActivity";

	// ---------------------------------------------------------
	// Public fields
	// ---------------------------------------------------------

	public static final String SYNC_INTENT_NAME = "com.jalrotec.hotdoged.nntp.ContentFetchService";

}
