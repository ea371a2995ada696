/*
 * Tests the address book and backup features against the app's content provider under Robolectric.
 * The first test seeds a server, group and two articles through the provider, refills the book,
 * selects an entry and clears it all. The second schedules and fires the backup alarm, runs the
 * backup service, changes data, then requests a restore and applies it. Each background job is
 * awaited with Workers.drain before any assertion, so every check sees finished work.
 */
package com.jalrotec.hotdoged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.jalrotec.hotdoged.addressbook.UpdateABBroadcastReceiver;
import com.jalrotec.hotdoged.backup.BackupNowService;
import com.jalrotec.hotdoged.v.AddressBookActivity;
import com.jalrotec.hotdoged.v.RestoreBackupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J13 address book refill, clear and select; J14 backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookBackupTest {
  /**
   * Base URI of the provider; the helpers append table paths such as "nntp/servers" or
   * "addresses".
   */
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = ctx.getContentResolver();

  /**
   * Takes key, value pairs in turn; an odd count of strings throws on kv[i + 1]. Returns the new
   * row's URI, which later inserts extend with "/groups" or "/items" to nest under it.
   */
  private Uri insert(String uri, String... kv) {
    ContentValues cv = new ContentValues();
    for (int i = 0; i < kv.length; i += 2) cv.put(kv[i], kv[i + 1]);
    return cr.insert(Uri.parse(uri), cv);
  }

  /**
   * Joins one column of every row with commas, sorted by that column, so "Added later" comes
   * before "Kept"; no rows give "".
   */
  private String column(String uri, String column) {
    Cursor c = cr.query(Uri.parse(P + uri), new String[] { column }, null, null, column);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
    c.close();
    return sb.toString();
  }

  /**
   * The "selectonly" extra switches the activity to pick mode, where a click returns a result
   * instead of editing.
   */
  private AddressBookActivity openBook(boolean selectOnly) {
    return Robolectric.buildActivity(AddressBookActivity.class,
        new Intent(ctx, AddressBookActivity.class).putExtra("selectonly", selectOnly)).setup().get();
  }

  @Test
  public void refillAddsAuthorsClearEmptiesAndSelectReturnsNameAndAddress() throws Exception {
    Uri server = insert(P + "nntp/servers", "server_name", "Local INN", "server_ip", "127.0.0.1");
    Uri group = insert(server + "/groups", "name", "alt.test", "grouptype_id", "20");
    insert(group + "/items", "from_name", "Ann Smith <ann@example.org>", "subject", "Hi", "date", "1");
    insert(group + "/items", "from_name", "Bob <bob@example.org>", "subject", "Re: Hi", "date", "2");

    AddressBookActivity book = openBook(false);
    // The book starts empty: authors from the articles reach it only through the refill below.
    assertEquals(0, ((ListView) book.findViewById(R.id.listViewAddresses)).getCount());
    shadowOf(book).clickMenuItem(R.id.itemRefill); // broadcast to UpdateABBroadcastReceiver
    // Refill closes the book at once; the work continues in the receiver.
    assertTrue(book.isFinishing());
    // Idling the main looper delivers the broadcast, and drain then waits for the receiver's "es"
    // executor to finish.
    shadowOf(Looper.getMainLooper()).idle();
    Workers.drain(UpdateABBroadcastReceiver.class, "es");
    // Names and addresses are split out of "Name <address>" from_name values.
    assertEquals("ann@example.org,bob@example.org", column("addresses", "address"));
    assertEquals("Ann Smith,Bob", column("addresses", "name"));

    AddressBookActivity select = openBook(true);
    ListView list = (ListView) select.findViewById(R.id.listViewAddresses);
    assertEquals(2, list.getCount());
    // Position 1 is Bob because Ann sorts first.
    list.performItemClick(null, 1, list.getItemIdAtPosition(1));
    assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    Intent result = shadowOf(select).getResultIntent();
    assertEquals("Bob", result.getStringExtra("name"));
    assertEquals("bob@example.org", result.getStringExtra("address"));

    AddressBookActivity clear = openBook(false);
    shadowOf(clear).clickMenuItem(R.id.itemClearAll);
    // Idling shows the confirmation dialog; the positive button then runs the delete.
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", column("addresses", "address"));
    assertEquals(0, ((ListView) clear.findViewById(R.id.listViewAddresses)).getCount());
  }

  @Test
  public void backupCopiesDbAndPrefsAndRequestedRestoreBringsDbBack() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("theme", "Blue").commit();
    insert(P + "nntp/servers", "server_name", "Kept");
    // Backup must be enabled before the alarm is set up.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("backup_enabled", true).commit();
    HDAlarm.setupBackupAlarm(ctx, 0);
    ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    // Firing the alarm starts BackupNowService; the started intent is taken from the shadow and
    // run by hand.
    am.fireAlarm(am.peekNextScheduledAlarm());
    Robolectric.buildService(BackupNowService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        .create().startCommand(0, 1);
    Workers.drain(BackupNowService.class, "es");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("HotdogEd: backup to external storage finished successfully.", ShadowToast.getTextOfLatestToast());
    long backupTime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("backup_time", 0);
    // After a backup the alarm is re-armed one day after the stored backup_time.
    assertEquals(backupTime + DateUtils.DAY_IN_MILLIS, am.peekNextScheduledAlarm().getTriggerAtMs()); // re-armed
    File backup = new File(Environment.getExternalStorageDirectory(), "HotdogEd/backup");
    assertTrue(new File(backup, "databases/hotdogdb").length() > 0);
    assertTrue(new File(backup, "shared_prefs/" + ctx.getPackageName() + "_preferences.xml").isFile());

    // Changes made after the backup, which the restore must undo.
    insert(P + "nntp/servers", "server_name", "Added later");
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("theme", "Black").commit();
    assertEquals("Added later,Kept", column("servers", "server_name"));

    RestoreBackupActivity restore = Robolectric.buildActivity(RestoreBackupActivity.class).setup().get();
    restore.findViewById(R.id.buttonRestore).performClick();
    // The restore button only records a RESTORE request; nothing is copied yet.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("RESTORE", false));

    // Returns true and copies the backed-up database and preferences back, so the later server and
    // the Black theme are gone.
    assertTrue(BackupNowService.restoreIfRequested(ctx)); // what the next start runs first
    assertEquals("Kept", column("servers", "server_name"));
    assertEquals("Blue", PreferenceManager.getDefaultSharedPreferences(ctx).getString("theme", null));
    assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("RESTORE", false));
    // The flag was cleared by the first call, so a second call does nothing and returns false.
    assertFalse(BackupNowService.restoreIfRequested(ctx));
  }
}
