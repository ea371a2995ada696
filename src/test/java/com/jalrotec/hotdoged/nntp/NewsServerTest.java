/*
 * Drives the app's screens under Robolectric against a live news server. addServer fills and saves
 * the add-server form for each test, then reads the stored row back through the provider. The
 * tests check form validation and the stored login, the group settings screen, and the tap path
 * from the start screen through groups, subscribing and into messages. The subscribe screen is
 * also rebuilt from saved state.
 */
package com.jalrotec.hotdoged.nntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.v.GroupsView;
import com.jalrotec.hotdoged.v.HotdogedStart;
import com.jalrotec.hotdoged.v.MessagesView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J2, J3, J4, J6 against INN on 127.0.0.1:119 (.ci/inn.sh). */
@RunWith(RobolectricTestRunner.class)
public class NewsServerTest {
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = ctx.getContentResolver();

  /** Fills the add-server form and saves it; returns the new row's id. */
  private String addServer() {
    ConfigureServerActivity a = Robolectric.buildActivity(ConfigureServerActivity.class).setup().get();
    ((EditText) a.findViewById(R.id.editTextServerName)).setText("Local INN");
    ((EditText) a.findViewById(R.id.editTextServerIp)).setText("127.0.0.1");
    ((EditText) a.findViewById(R.id.editTextLogin)).setText("reader");
    ((EditText) a.findViewById(R.id.editTextPassword)).setText("secret");
    a.findViewById(R.id.buttonSave).performClick();
    assertTrue(a.isFinishing());
    Cursor c = cr.query(Uri.parse(P + "nntp/servers"), null, "server_name = ?", new String[] { "Local INN" }, null);
    assertTrue(c.moveToFirst());
    assertEquals("127.0.0.1", c.getString(c.getColumnIndex("server_ip")));
    // The form sets no keep amount, so 100 is the value stored without one.
    assertEquals(100, c.getInt(c.getColumnIndex("keep_msg_amount_per_group")));
    String id = c.getString(c.getColumnIndex("_id"));
    c.close();
    return id;
  }

  /**
   * Returns the server's group names matching the selection, comma-joined in provider order.
   */
  private String groupNames(String serverId, String selection) {
    Cursor c = cr.query(Uri.parse(P + "nntp/servers/" + serverId + "/groups"), new String[] { "name" }, selection, null, null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
    c.close();
    return sb.toString();
  }

  @Test
  public void addServerStoresRowLocalLoginAndSpecialGroups() {
    ConfigureServerActivity blank = Robolectric.buildActivity(ConfigureServerActivity.class).setup().get();
    ((EditText) blank.findViewById(R.id.editTextServerName)).setText("Blank");
    ((EditText) blank.findViewById(R.id.editTextServerIp)).setText("  ");
    blank.findViewById(R.id.buttonSave).performClick();
    assertFalse(blank.isFinishing());
    assertEquals("Server name and address are required", ShadowToast.getTextOfLatestToast());
    String id = addServer();
    assertEquals("reader", ConfigureServerActivity.getLocalServerLogin(ctx, id));
    assertEquals("secret", ConfigureServerActivity.getLocalServerPassword(ctx, id));
    // Saving a server also creates two special groups, of types 5 and 6, named Outgoing and Sent.
    assertEquals("Outgoing,Sent", groupNames(id, "grouptype_id in (5, 6)"));
  }

  @Test
  public void groupSettingsAreSaved() {
    String id = addServer();
    Cursor g = cr.query(Uri.parse(P + "nntp/servers/" + id + "/groups"), new String[] { "_id" }, "grouptype_id = 6", null, null);
    assertTrue(g.moveToFirst());
    String groupUri = P + "nntp/servers/" + id + "/groups/" + g.getString(0);
    g.close();
    // The group screen takes the group's full provider URI in the "groupuri" extra.
    ConfigureGroupActivity a = Robolectric.buildActivity(ConfigureGroupActivity.class,
        new Intent().putExtra("groupuri", groupUri)).setup().get();
    ((EditText) a.findViewById(R.id.editTextCodepage)).setText("koi8-r");
    ((EditText) a.findViewById(R.id.editTextKeepAmount)).setText("7");
    ((Spinner) a.findViewById(R.id.spinnerNotify)).setSelection(2);
    a.findViewById(R.id.buttonSave).performClick();
    Cursor c = cr.query(Uri.parse(groupUri), null, null, null, null);
    assertTrue(c.moveToFirst());
    assertEquals("koi8-r", c.getString(c.getColumnIndex("server_codepage")));
    assertEquals(7, c.getInt(c.getColumnIndex("keep_msg_amount_per_group")));
    assertEquals(2, c.getInt(c.getColumnIndex("notify")));
    c.close();
  }

  @Test
  public void serverTapSubscribeAndOpenGroup() throws Exception {
    String id = addServer();
    // Start screen: tapping the server opens its groups with the category's extras.
    HotdogedStart start = Robolectric.buildActivity(HotdogedStart.class).setup().get();
    // Lets the server list finish loading before the tap.
    shadowOf(Looper.getMainLooper()).idle();
    ListView servers = (ListView) start.findViewById(R.id.listViewServers);
    // The test expects the new server at list position 1.
    servers.performItemClick(null, 1, servers.getAdapter().getItemId(1));
    // Robolectric records the started intent without launching it, so the test builds the next
    // screen from it.
    Intent groupsIntent = shadowOf(start).getNextStartedActivity();
    assertEquals(P + "nntp/servers/" + id, groupsIntent.getStringExtra("server"));
    GroupsView groups = Robolectric.buildActivity(GroupsView.class, groupsIntent).setup().get();

    // Menu Subscribe -> SubscribeActivity lists INN's groups (LIST ACTIVE on a background task).
    shadowOf(groups).clickMenuItem(R.id.itemSubscribe);
    Intent subIntent = shadowOf(groups).getNextStartedActivity();
    assertEquals("com.jalrotec.hotdoged.nntp.SubscribeActivity", subIntent.getAction());
    ActivityController<SubscribeActivity> killed = Robolectric.buildActivity(SubscribeActivity.class, subIntent).setup();
    Bundle saved = new Bundle();
    // Saves state as the system would before killing the process. The second build below gets only
    // that bundle and the same intent.
    killed.pause().saveInstanceState(saved).stop();
    // the process was killed in the background: the screen comes back from its saved state alone
    SubscribeActivity sub = Robolectric.buildActivity(SubscribeActivity.class, subIntent).setup(saved).get();
    GroupListAdapter adapter = (GroupListAdapter) ((ListView) sub.findViewById(R.id.listViewGroups)).getAdapter();
    // Polls up to 100 times at 100 ms intervals, idling the main looper so the background group
    // listing is delivered. It stops as soon as "alt.test" appears.
    for (int i = 0; i < 100 && adapter.getPositionByName(adapter.getGroups(), "alt.test") < 0; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(adapter.getPositionByName(adapter.getGroups(), "hotdoged.test") >= 0);
    adapter.getGroups().get(adapter.getPositionByName(adapter.getGroups(), "alt.test")).setChecked(true);
    shadowOf(sub).clickMenuItem(R.id.item_ok);
    assertTrue(sub.isFinishing());
    // The new server had no ordinary groups, so after OK the only type 20 group is the checked
    // one.
    assertEquals("alt.test", groupNames(id, "grouptype_id = 20"));

    // The groups screen reloads on the provider change; a tap on the group opens its messages.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ListView list = (ListView) groups.findViewById(R.id.listViewGroups);
    ListAdapter la = list.getAdapter();
    int pos = -1;
    // Finds the row position of "alt.test" in the reloaded cursor adapter.
    for (int i = 0; i < la.getCount(); i++) {
      Cursor c = (Cursor) la.getItem(i);
      if ("alt.test".equals(c.getString(c.getColumnIndex("name")))) pos = i;
    }
    assertTrue(pos >= 0);
    list.performItemClick(null, pos, la.getItemId(pos));
    Intent msgs = shadowOf(groups).getNextStartedActivity();
    assertEquals(MessagesView.class.getName(), msgs.getComponent().getClassName());
    // The group URI is built from the server path and the adapter's row id. Groups of this server
    // open as writable.
    assertEquals(P + "nntp/servers/" + id + "/groups/" + la.getItemId(pos), msgs.getStringExtra("groupuri"));
    assertTrue(msgs.getBooleanExtra("writable", false));
  }
}
