/*
 * Lists the groups of one server and keeps that list current. onCreate reads the server URI and
 * the category's screen and action names from the intent, then wires tap and long-press handlers.
 * It also registers an observer on the server URI and its descendants. onResume and the debounced
 * observer both call init, which swaps in a fresh GroupsCursorAdapter sharing the single-thread
 * executor and the main-looper handler. onDestroy releases the observer, any pending reload, the
 * executor and the cursor in that order.
 */
package com.jalrotec.hotdoged.v;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrotec.hotdoged.CategoryManager;
import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ServerEntry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The groups of the server in the "server" extra (&lt;cat&gt;/servers/&lt;id&gt;). The other extras read
 * are the category's as ContentUpdatedReceiver puts them: "subscribeactivity", "cfggrpactivity",
 * "cfgsrvactivity", "syncintent" (actions) and "writable". A tap opens the
 * group's messages, a long press its settings. The list is rebuilt on resume and when the
 * provider reports a change under the server.
 */
public class GroupsView extends HDAppCompatActivity {
  private static final String TAG = "GroupsView";

  private Uri serverUri;
  private String subscribeActivity, cfgGrpActivity, cfgSrvActivity, syncIntent;
  private boolean writable;
  private ListView lvGroups;
  private GroupsCursorAdapter adapter;
  private HDColorManager colorManager;
  /**
   * Passed to each adapter that init creates; its single thread runs submitted tasks one at a
   * time.
   */
  private final ExecutorService esLoader = Executors.newSingleThreadExecutor();
  /**
   * One handler carries both the observer's delayed reloads and the adapter's redraw messages, and
   * both run on the main thread.
   */
  private final DataChangeHandler handler = new DataChangeHandler();
  private final Runnable reload = new Runnable() {
    @Override
    public void run() {
      init();
    }
  };
  // Runs on the main looper; a burst of changes (a sync) reloads once.
  private final ContentObserver observer = new ContentObserver(handler) {
    @Override
    public void onChange(boolean selfChange) {
      // Removing before posting restarts the wait: changes at 0, 200 and 400 ms give one reload at
      // about 900 ms.
      handler.removeCallbacks(reload);
      handler.postDelayed(reload, 500);
    }
  };

  /** Redraws the list when the adapter's loader thread has counted a virtual group. */
  public static class DataChangeHandler extends Handler {
    private GroupsCursorAdapter adapter;

    public DataChangeHandler() {
      // Bound to the main looper so handleMessage can touch the adapter and list whatever thread
      // sent the message.
      super(Looper.getMainLooper());
    }

    public void setAdapter(GroupsCursorAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
      // The message's content is ignored, since any message triggers a redraw; messages arriving
      // before setAdapter do nothing.
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /** Puts what onCreate reads: the server, its category's screens, sync intent and writability. */
  public static Intent putServerExtras(Intent intent, Uri serverUri, CategoryManager.Category category) {
    // The keys must match those onCreate reads; "writable" is true only when getWritable() returns
    // 1.
    return intent.putExtra("server", serverUri.toString())
        .putExtra("subscribeactivity", category.getSubscribeActivity())
        .putExtra("cfggrpactivity", category.getCfgGrpActivity())
        .putExtra("syncintent", category.getSyncIntentName())
        .putExtra("writable", category.getWritable() == 1)
        .putExtra("cfgsrvactivity", category.getCfgSrvActivity());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_groups_view);
    Intent intent = getIntent();
    // Every extra here comes from putServerExtras; only "writable" has a default, false.
    serverUri = Uri.parse(intent.getStringExtra("server"));
    subscribeActivity = intent.getStringExtra("subscribeactivity");
    cfgGrpActivity = intent.getStringExtra("cfggrpactivity");
    cfgSrvActivity = intent.getStringExtra("cfgsrvactivity");
    syncIntent = intent.getStringExtra("syncintent");
    writable = intent.getBooleanExtra("writable", false);
    Utils.updateLastNotifiedIfNeeded(this, intent);

    lvGroups = (ListView) findViewById(R.id.listViewGroups);
    try {
      // A colour load failure is only logged; colorManager then stays null and is passed as null
      // to each adapter.
      colorManager = new HDColorManager(this, "colors.xml");
      getWindow().getDecorView().setBackgroundColor(colorManager.getBgColor1());
    } catch (HotdogedException e) {
      Log.e(TAG, "Unable to load colors from XML: " + e.getMessage());
    }
    try {
      // If the server row cannot be read, the failure is logged and the default title stays.
      getSupportActionBar().setTitle(new ServerEntry(this, serverUri).getServer_name());
    } catch (HotdogedException e) {
      Log.e(TAG, e.getMessage());
    }

    lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent messages = new Intent(GroupsView.this, MessagesView.class);
        // The row id is the group's _id, appended as <server>/groups/<id>; the messages screen
        // inherits the category's writable flag.
        messages.putExtra("groupuri", groupUri(id).toString());
        messages.putExtra("writable", writable);
        startActivity(messages);
      }
    });
    lvGroups.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          Utils.runCfgGroup(GroupsView.this, groupUri(id), cfgGrpActivity);
        } catch (HotdogedException e) {
          error(e);
        }
        // Returning true consumes the long press, so no tap follows it.
        return true;
      }
    });
    // With true, changes under descendant URIs such as <server>/groups/... also reach the
    // observer.
    getContentResolver().registerContentObserver(serverUri, true, observer);
  }

  @Override
  protected void onResume() {
    super.onResume();
    init();
  }

  @Override
  protected void onDestroy() {
    // Unregistering first stops new reloads, and removing the pending one keeps init from running
    // after destruction.
    getContentResolver().unregisterContentObserver(observer);
    handler.removeCallbacks(reload);
    esLoader.shutdown();
    // Passing null closes the adapter's current cursor.
    if (adapter != null) adapter.changeCursor(null);
    super.onDestroy();
  }

  /** A new adapter queries the groups again; the old one's cursor is closed. */
  private void init() {
    // The old cursor is closed before the new adapter queries again; on the first call adapter is
    // still null.
    if (adapter != null) adapter.changeCursor(null);
    adapter = new GroupsCursorAdapter(this, serverUri, true, true, false, esLoader, handler, colorManager, true);
    lvGroups.setAdapter(adapter);
  }

  private Uri groupUri(long id) {
    return Uri.withAppendedPath(serverUri, "groups/" + id);
  }

  private void error(Exception e) {
    Log.e(TAG, e.getMessage());
    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.groups_view, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      switch (item.getItemId()) {
        case R.id.itemSubscribe:
          // The subscribe and sync targets are action strings from the category rather than
          // classes.
          startActivity(new Intent(subscribeActivity).putExtra("server", serverUri.toString()));
          return true;
        case R.id.itemSync:
          Intent sync = com.jalrotec.hotdoged.export.Utils.createExplicitFromImplicitIntent(this, new Intent(syncIntent));
          // The sync service gets synctype 2, this server's URI and the purge period from
          // settings.
          sync.putExtra("synctype", 2);
          sync.putExtra("uri", serverUri.toString());
          sync.putExtra("purgeperiod", Utils.getPurgePeriod(this));
          startService(sync);
          return true;
        case R.id.itemServerSettings:
          Utils.runCfgServer(this, serverUri, cfgSrvActivity);
          return true;
      }
    } catch (Exception e) {
      // Any failure, including a missing activity or service, is shown as a toast and the item
      // still counts as handled.
      error(e);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
