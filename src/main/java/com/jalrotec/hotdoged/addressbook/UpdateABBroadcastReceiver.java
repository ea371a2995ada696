/*
 * On each broadcast, runs ABDBUpdater.updateAddressBook on a single background thread, and drops
 * the request when the shared flag shows an update is in progress.
 */
package com.jalrotec.hotdoged.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalrotec.hotdoged.export.HotdogedException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateABBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateABBroadcastReceiver";
	/**
	 * Set only inside the task, so broadcasts arriving before a queued task starts are still
	 * queued; the single thread then runs them one after another.
	 */
	private static volatile boolean updating = false;
	private static ExecutorService es = Executors.newFixedThreadPool(1);

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "Update addressbook requested.");
		if(updating){
			Log.e(TAG, "Update already running");
			return;
		}
		es.execute(new Runnable() {
			
			@Override
			public void run() {
				updating = true;
				try{
					ABDBUpdater dbu = new ABDBUpdater(context);
					dbu.updateAddressBook();
					Log.d(TAG, "Address book update finished");
				}catch(HotdogedException hde){
					Log.e(TAG, "Address book update finished with error: " + hde.getMessage());
				}finally{
					// Cleared even after a failure, so later broadcasts are accepted again.
					updating = false;
				}
			}
		});
	}
}
