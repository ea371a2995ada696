/*
 * Builds the start screen's tree from three nested provider queries: categories, the servers of
 * each, and each server's groups, which are read only for counts. onCreate may first restore a
 * backup, then sends REGISTER_CATEGORIES as an ordered broadcast. That broadcast's result receiver
 * redraws the tree, and onResume redraws it too. Tapping a server row builds its category's
 * settings and opens GroupsView; category rows do nothing. The options menu maps each item to one
 * screen.
 */
package com.jalrotec.hotdoged.v;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrotec.hotdoged.CategoryManager;
import com.jalrotec.hotdoged.HDAlarm;
import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.backup.BackupNowService;
import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.nntp.ConfigureServerActivity;
import com.jalrotec.hotdoged.v.Filter.ActivityFilterList;
import com.jalrotec.hotdoged.v.pichosting.EditPicHostsActivity;
import com.jalrotec.hotdoged.v.tree.ServerTreeAdapter;
import com.jalrotec.hotdoged.v.tree.ServerTreeItem;

import java.util.ArrayList;

/**
 * Start screen: the category / server tree. Registers the categories, arms the alarms and marks
 * the groups of a tapped notification as notified.
 */
public class HotdogedStart extends HDAppCompatActivity {
  private static final String TAG = "HotdogedStart";
  public static final String REGISTER_CATEGORIES = "com.jalrotec.hotdoged.register_categories";
  /**
   * Root of every provider URI here: <root>/Categories, <root>/<category>/servers and
   * <root>/<category>/servers/<id>/groups.
   */
  private static final Uri PROVIDER = Uri.parse("content://com.jalrotec.hotdoged.provider");

  private ListView lvServers;
  private HDColorManager colorManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A requested restore puts the backup back before anything reads the database.
    BackupNowService.restoreIfRequested(this);
    super.onCreate(savedInstanceState, false, true);
    setContentView(R.layout.activity_hotdoged_start);
    lvServers = (ListView) findViewById(R.id.listViewServers);
    lvServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ServerTreeItem item = (ServerTreeItem) parent.getItemAtPosition(position);
        // Category rows are headers only; only server rows open anything.
        if (!item.isCategory()) openServer(item);
      }
    });
    // The tree is drawn again once the categories are registered.
    sendOrderedBroadcast(new Intent(REGISTER_CATEGORIES), null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The result receiver runs after every receiver has handled the broadcast, so this redraw
        // sees any categories they registered.
        showTree();
      }
    }, null, 0, null, null);
    // Both alarms are armed again on every create.
    HDAlarm.setupAlarm(this, 0);
    HDAlarm.setupBackupAlarm(this, 0);
    Utils.updateLastNotifiedIfNeeded(this, getIntent());
    try {
      colorManager = new HDColorManager(this, "colors.xml");
      getWindow().getDecorView().setBackgroundColor(colorManager.getBgColor1());
    } catch (HotdogedException e) {
      Log.e(TAG, "Unable to load colors from XML: " + e.getMessage());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    showTree();
  }

  private void showTree() {
    try {
      // Each call builds a new adapter; if loadTree throws, the previous list stays and a toast
      // shows the error.
      lvServers.setAdapter(new ServerTreeAdapter(this, loadTree(), colorManager));
    } catch (Exception e) {
      Log.e(TAG, "Error loading server tree: " + e.getMessage());
      Toast.makeText(this, "Error loading server tree: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /** One item per category, its servers below it with their group, new and unsent counts. */
  ArrayList<ServerTreeItem> loadTree() {
    ArrayList<ServerTreeItem> items = new ArrayList<ServerTreeItem>();
    // One counter numbers categories and servers together: the first category is 0, its two
    // servers 1 and 2, and the next category 3.
    long treeId = 0;
    Cursor cats = getContentResolver().query(Uri.withAppendedPath(PROVIDER, "Categories"),
        new String[] { "_id", "name", "description" }, null, null, "_id");
    while (cats.moveToNext()) {
      String category = cats.getString(1);
      // This id becomes the parent of the category's server rows; category rows themselves have
      // parent -1.
      long catTreeId = treeId++;
      items.add(new ServerTreeItem(catTreeId, -1L, true, category, cats.getString(2),
          ServerTreeItem.NORMAL, cats.getLong(0), true, 0, 0, 0));
      // The category name is used as a path segment of the servers URI.
      Uri serversUri = Uri.withAppendedPath(PROVIDER, category + "/servers");
      Cursor servers = getContentResolver().query(serversUri,
          new String[] { "_id", "server_name", "server_description", "server_active" }, null, null, null);
      while (servers.moveToNext()) {
        int groupCount = 0, newMsgs = 0, unsent = 0;
        Cursor groups = getContentResolver().query(
            Uri.withAppendedPath(serversUri, servers.getLong(0) + "/groups"),
            new String[] { "grouptype_id", "new_msgs", "total" }, null, null, null);
        while (groups.moveToNext()) {
          // For each group row, type 20 adds to groupCount, type 5 adds its total to unsent, and
          // every row adds new_msgs. Example: a type-20 group with 3 new plus a type-5 group with
          // total 2 and 0 new give 1, 2 and 3.
          if (groups.getInt(0) == 20) groupCount++;
          if (groups.getInt(0) == 5) unsent += groups.getInt(2);
          newMsgs += groups.getInt(1);
        }
        groups.close();
        ServerTreeItem server = new ServerTreeItem(treeId++, catTreeId, false, servers.getString(1),
            servers.getString(2), ServerTreeItem.NORMAL, servers.getLong(0), servers.getInt(3) == 1,
            newMsgs, groupCount, unsent);
        // Stored so openServer can rebuild both the category and the server URI from the item.
        server.setCategoryName(category);
        items.add(server);
      }
      servers.close();
    }
    cats.close();
    return items;
  }

  /** Opens the server's groups with the extras of its category. */
  void openServer(ServerTreeItem server) {
    try {
      // If the category cannot be built, nothing opens and the message is logged and shown.
      CategoryManager.Category category = new CategoryManager.Category(this, server.getCategoryName());
      startActivity(GroupsView.putServerExtras(new Intent(this, GroupsView.class),
          Uri.withAppendedPath(PROVIDER, server.getCategoryName() + "/servers/" + server.getDbId()), category));
    } catch (HotdogedException e) {
      Log.e(TAG, e.getMessage());
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    inflateMenuOnce(R.menu.activity_hotdoged_start, menu);
    return true;
  }

  /** Each item opens a screen that nothing else starts. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    int id = item.getItemId();
    if (id == R.id.itemAddServer) {
      intent = new Intent(this, ConfigureServerActivity.class);
    } else if (id == R.id.itemSchedule) {
      intent = new Intent(this, ScheduleActivity.class);
    } else if (id == R.id.itemAddressBook) {
      intent = new Intent(this, AddressBookActivity.class);
    } else if (id == R.id.itemVirtualGroups || id == R.id.itemScores) {
      intent = new Intent(this, ActivityFilterList.class);
      // One activity serves both items, and the data URI "scores" or "groups" tells them apart.
      intent.setData(Uri.parse(id == R.id.itemScores ? "scores" : "groups"));
    } else if (id == R.id.itemPicHosts) {
      intent = new Intent(this, EditPicHostsActivity.class);
    } else if (id == R.id.itemSettings) {
      intent = new Intent(this, SettingsActivity.class);
    } else if (id == R.id.itemRestoreBackup) {
      intent = new Intent(this, RestoreBackupActivity.class);
    } else if (id == R.id.itemAbout) {
      intent = new Intent(this, AboutActivity.class);
    } else {
      // Ids not listed above go to the superclass.
      return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }
}
