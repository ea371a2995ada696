/*
 * Robolectric tests for the start screen. One test stores an active server and turns on backup
 * before launch, then checks that the server list shows a category row followed by the server one
 * level deeper and that an alarm has been scheduled. The other test clicks each options menu item
 * and builds the screen that the click started.
 */
package com.jalrotec.hotdoged.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.v.tree.ServerTreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotdogedStartTest {

  @Test
  public void startShowsRegisteredCategoryWithItsServerAndArmsBackup() {
    Context ctx = RuntimeEnvironment.getApplication();
    // Stored before launch because the start screen reads it while starting; the alarm assertion
    // at the end depends on it.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("backup_enabled", true).commit();
    ContentValues cv = new ContentValues();
    cv.put("server_name", "Local INN");
    cv.put("server_ip", "127.0.0.1");
    cv.put("server_active", 1);
    ctx.getContentResolver().insert(Uri.parse("content://com.jalrotec.hotdoged.provider/nntp/servers"), cv);

    HotdogedStart start = Robolectric.buildActivity(HotdogedStart.class).setup().get();
    // Runs the work posted to the main thread so the server list is filled before it is read.
    shadowOf(Looper.getMainLooper()).idle();

    ListView list = (ListView) start.findViewById(R.id.listViewServers);
    // Row 0 is the category heading and row 1 the server under it.
    ServerTreeItem category = (ServerTreeItem) list.getAdapter().getItem(0);
    ServerTreeItem server = (ServerTreeItem) list.getAdapter().getItem(1);
    assertEquals("Internet Newsgroups", category.getDescription());
    assertEquals("Local INN", server.getName());
    assertEquals(1, server.getLevel());
    assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }

  @Test
  public void eachMenuItemOpensItsScreen() throws Exception {
    HotdogedStart start = Robolectric.buildActivity(HotdogedStart.class).setup().get();
    // Parallel to screens: the item at each index must start the screen at the same index, and
    // both filter entries open the same list class.
    int[] items = { R.id.itemAddServer, R.id.itemSchedule, R.id.itemAddressBook, R.id.itemVirtualGroups,
        R.id.itemScores, R.id.itemPicHosts, R.id.itemSettings, R.id.itemRestoreBackup, R.id.itemAbout };
    String[] screens = { "nntp.ConfigureServerActivity", "v.ScheduleActivity", "v.AddressBookActivity",
        "v.Filter.ActivityFilterList", "v.Filter.ActivityFilterList", "v.pichosting.EditPicHostsActivity",
        "v.SettingsActivity", "v.RestoreBackupActivity", "v.AboutActivity" };
    for (int i = 0; i < items.length; i++) {
      assertTrue(shadowOf(start).clickMenuItem(items[i]));
      Intent intent = shadowOf(start).getNextStartedActivity();
      assertEquals("com.jalrotec.hotdoged." + screens[i], intent.getComponent().getClassName());
      // Each screen is built from the intent that started it so that it gets its extras;
      // isFinishing false shows it did not close itself while starting.
      Activity screen = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
      assertFalse(screen.isFinishing());
    }
  }
}
