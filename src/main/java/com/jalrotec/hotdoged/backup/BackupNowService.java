/*
 * Copies the app database, plus its journal when present, and every shared-preferences file to a
 * backup folder on external storage. Each start runs one backup on a single-thread executor while
 * holding a partial wake lock. The backup then records its time, broadcasts completion,
 * reschedules the backup alarm and stops the service, with results shown as toasts posted through
 * MsgHandler. restoreIfRequested reverses the copy when the RESTORE preference is set. It shuts
 * down the provider, deletes the live database, copies the backed-up files back, reloads the
 * preferences and clears the flag.
 */
package com.jalrotec.hotdoged.backup;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.jalrotec.hotdoged.HDAlarm;
import com.jalrotec.hotdoged.db.DBHelper;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.export.XMLPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HotdogEd db and shared preferences backupper
 *
 */
public class BackupNowService extends Service {

	/**
	 * Folder name under HotdogEd on external storage; backup writes to its databases and
	 * shared_prefs subfolders, and restore reads from them.
	 */
	public static final String DIR_SUFFIX = "backup";
	
	/**
	 * Shows each message's obj string as a long toast; it is created in onStartCommand, so it runs
	 * on the main thread while the worker posts messages to it.
	 */
	protected static class MsgHandler extends Handler{

		private Context ctxt;		
		
		public MsgHandler(Context context) {
			this.ctxt = context;
		}

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(ctxt,
					(String) msg.obj, Toast.LENGTH_LONG)
					.show();
		}
		
	}
	
	private static final String TAG = "BackupNowService";
	private static ExecutorService es = Executors.newFixedThreadPool(1);

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	//Each time service is started: start backup
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this,
				"HotdogEd: backup to external storage started...", Toast.LENGTH_LONG)
				.show();
		final MsgHandler messenger = new MsgHandler(BackupNowService.this);
		// The explicit intent is kept so that stopService can use it once the worker finishes.
		final Intent explicitIntent = Utils.createExplicitFromImplicitIntent(
				BackupNowService.this, intent);
		final Context service = BackupNowService.this;
		// The single-thread pool runs backups one at a time, so a second start waits until the
		// first finishes.
		es.execute(new Runnable() { //execute in separate thread
			public void run() {
				PowerManager.WakeLock wakeLock = null;
				int waitTime = 0;	
				try{
					synchronized(this){
						PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
								"Hotdoged Backup WakeLock");
						// A partial wake lock keeps the CPU running through the copy even if the
						// screen turns off.
						wakeLock.acquire();
						Log.d(TAG, "WakeLock acquired");

						// Order matters: if the database copy throws, the timestamp, preference
						// copy and broadcast are all skipped; a preference failure skips only the
						// broadcast, after the time has already been stored.
						backUpDb();				
						//store backup time to show in main application screen
						updateBackUpStats(service);
						backUpPrefs();
						sendBroadcasts();
					}
					messenger.sendMessage(messenger.obtainMessage(0, 
							"HotdogEd: backup to external storage finished successfully."));
				}catch(HotdogedException he){
					Log.e(TAG, "Database backup error: " + he.getMessage());
					messenger.sendMessage(messenger.obtainMessage(0, 
							"HotdogEd: database backup error: " + he.getMessage()));
					// On failure, 600 instead of 0 is passed to setupBackupAlarm for the next run.
					waitTime = 60*10;					
				} finally{
					// Runs on success and failure alike, so the next backup is scheduled and the
					// service stops itself either way.
					HDAlarm.setupBackupAlarm(service, waitTime);
					wakeLock.release();
					Log.d(TAG, "WakeLock released");
					stopService(explicitIntent); //stop service itself
				}
			}
			
		});
		// Not sticky: if the process is killed, the system does not restart the service to redo
		// the backup.
		return START_NOT_STICKY;
	}

	/**
	 * Stores backup time in preferences
	 * 
	 * @param service
	 */
	public static void updateBackUpStats(Context service) {
		Calendar cal = Calendar.getInstance();
		// store last update timestamp in prefs
		SharedPreferences.Editor spe = 
				PreferenceManager.getDefaultSharedPreferences(service).edit();
		spe.putLong("backup_time", 
				cal.getTimeInMillis());
		// commit writes the value synchronously, which is acceptable here because this runs on the
		// worker thread.
		spe.commit();		
	}

	/**
	 * Notifies other applications that backup operation finished
	 */
	@SuppressLint("InlinedApi")
	protected void sendBroadcasts() {
		Intent broadcastIntent = new Intent("com.jalrotec.hotdoged.backup_now");
		// Also reaches apps that are installed but stopped, which would otherwise not receive the
		// broadcast.
		broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Backs up hotdoged preferences to main external storage
	 */
	protected void backUpPrefs() throws HotdogedException {
		boolean errorHappened = false;
		File sharedPrefsFolder = new File(
				Environment.getExternalStorageDirectory() +
				"/HotdogEd/" + DIR_SUFFIX + "/shared_prefs");
		try{
			// The old copy is deleted first so preference files removed since the last backup do
			// not linger; a failure here is only logged.
			if(Utils.deleteRecursive(sharedPrefsFolder)){
				Log.d(TAG, "Path " + sharedPrefsFolder.getAbsolutePath() + 
						" removed OK.");				
			}
		}catch(FileNotFoundException fnfe){
			Log.e(TAG, "Failed to erase path " + sharedPrefsFolder.getAbsolutePath() +
					": " + fnfe.getMessage());
		}
		String sPrefsDir = getApplicationInfo().dataDir + "/shared_prefs/";
		Log.d(TAG, "Backing up shared prefs in dir " + sPrefsDir);

		String[] sPrefs = XMLPrefs.getPrefsFileNames(sPrefsDir);
		// Each file is still tried after an earlier one fails; a single exception at the end
		// reports any failure.
		for(String sPref: sPrefs){			
			try {
				Log.d(TAG, "Backing up shared pref " + sPref);
				Utils.copyFileToExtMemory(sPrefsDir + sPref, DIR_SUFFIX + "/shared_prefs",
						false);
			} catch (HotdogedException he) {
				errorHappened = true;
			}
		}
		if(errorHappened){
			Log.e(TAG, 
					"Not all preferences backed up.");
			throw new HotdogedException("Not all preferences backed up.");
		}
		else{
			Log.d(TAG, "All preferences backed up OK");
		}
	}

	/**
	 * Backup hotdog database to external storage
	 * @throws HotdogedException 
	 */
	protected void backUpDb() throws HotdogedException {
		String dbFileName = getDBFileName(this);				
		String dbJournalName = dbFileName + "-journal";
		Log.d(TAG, "Backing up db " + dbFileName);
		Utils.copyFileToExtMemory(dbFileName, DIR_SUFFIX + "/databases", false);
		try{
			// SQLite's rollback journal sits next to the database under this name and may not
			// exist, so a failed copy is only logged.
			Utils.copyFileToExtMemory(dbJournalName, DIR_SUFFIX + "/databases", false);
		}catch(HotdogedException he){
			//swallow error
			Log.d(TAG, "DB journal not backed up: " + he.getMessage());
		}
	}

	public static String getDBFileName(Context ctxt) {
		// Absolute path of the app database, used by both backup and restore.
		return ctxt.getDatabasePath(DBHelper.DBNAME).getPath();
	}

	/**
	 * Puts the backed-up database and shared preferences back when RestoreBackupActivity asked for
	 * it (pref RESTORE), then clears the flag; true when restored. Call before the database is used.
	 */
	public static boolean restoreIfRequested(Context ctxt) {
		if (!PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("RESTORE", false)) {
			return false;
		}
		File dbFile = new File(getDBFileName(ctxt));
		boolean restored = false;
		try {
			// The database is replaced only when the backup holds a file with the same name as the
			// live one.
			if (new File(backupDir("databases"), dbFile.getName()).isFile()) {
				//close the provider's connection, drop the current files (journal, wal) and copy back
				ContentProviderClient cpc = ctxt.getContentResolver().acquireContentProviderClient(
						"com.jalrotec.hotdoged.provider");
				// Shutting down the provider closes its open database before the files under it
				// are deleted.
				cpc.getLocalContentProvider().shutdown();
				cpc.release();
				// deleteDatabase also removes the journal and WAL side files, so only the
				// backed-up files remain after the copy.
				SQLiteDatabase.deleteDatabase(dbFile);
				// restored reflects only the database copy; restoring preferences alone still
				// returns false.
				restored = copyBack("databases", dbFile.getParentFile());
			}
			String prefsDir = ctxt.getApplicationInfo().dataDir + "/shared_prefs";
			if (copyBack("shared_prefs", new File(prefsDir))) {
				// The name passed is the file name with its four-character .xml suffix removed.
				for (String sPref : XMLPrefs.getPrefsFileNames(prefsDir)) {
					//reloads the restored file into the loaded preferences
					ctxt.getSharedPreferences(sPref.substring(0, sPref.length() - 4), Context.MODE_MULTI_PROCESS);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Restore failed: " + e.getMessage());
		}
		// The flag is cleared even after an IOException, so a failed restore is not retried on the
		// next call.
		PreferenceManager.getDefaultSharedPreferences(ctxt).edit().remove("RESTORE").commit();
		Log.d(TAG, "Restore finished: " + restored);
		return restored;
	}

	/** Copies every file of the backup folder sub into dir; false when there are none. */
	private static boolean copyBack(String sub, File dir) throws IOException {
		// listFiles returns null when the folder is missing, which is treated the same as an empty
		// folder.
		File[] files = backupDir(sub).listFiles();
		if (files == null || files.length == 0) {
			return false;
		}
		for (File f : files) {
			// Each file goes into dir; an IOException stops the remaining copies and propagates to
			// the caller.
			Utils.copyFile(f, dir);
		}
		return true;
	}

	private static File backupDir(String sub) {
		// Resolves HotdogEd/backup/sub on the primary external storage.
		return new File(Environment.getExternalStorageDirectory() + "/HotdogEd/" + DIR_SUFFIX + "/" + sub);
	}


}
