/*
 * Shows one group's messages as a reply tree, with a pane for a single message. onCreate derives
 * the category and server URI from the group URI's path and loads colours. It then calls
 * loadMessages, which reads each item row into a field map, links it to a parent by matching
 * message ids, and builds an ItemAdapter. The adapter is given treeIds, which writes each item's
 * thread root back to the provider. openMessage swaps the list for a MessageFragment and marks the
 * item read, and onBackPressed swaps back. currentItem links these steps with the star callback
 * and Reply.
 */
package com.jalrotec.hotdoged.v;

import android.content.ContentValues;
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

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.msg.Filter.HDFilterDataPresenter;
import com.jalrotec.hotdoged.msg.Filter.ScoreScope;
import com.jalrotec.hotdoged.v.Filter.ActivitySearch;
import com.jalrotec.hotdoged.v.text.TextHelper;
import com.jalrotec.hotdoged.v.tree.AbstractTreeItem;
import com.jalrotec.hotdoged.v.tree.ItemAdapter;
import com.jalrotec.hotdoged.v.tree.MessageItem;
import com.jalrotec.hotdoged.v.tree.TreeIdDeterminator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Messages of one group (extras "groupuri", "writable") as a scored thread tree; a tap shows the
 * message in a MessageFragment in place of the list, and Back returns to the list.
 */
public class MessagesView extends HDAppCompatActivity {
  private static final String TAG = "MessagesView";
  private static final String PROVIDER = "content://com.jalrotec.hotdoged.provider/";
  /** Colours of the "theme" preference; null when colors.xml cannot be read. */
  public static HDColorManager colorManager;
  protected String groupUri;
  protected boolean writable;
  /**
   * Both are derived in onCreate from groupUri's path, not passed as extras.
   */
  private String category, serverUri;
  private float textSize;
  private ListView lvMessages;
  private View messageContainer;
  private ItemAdapter adapter;
  private MessageItem currentItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_messages_view);
    groupUri = getIntent().getStringExtra("groupuri");
    writable = getIntent().getBooleanExtra("writable", false);
    // groupUri is expected as <root>/<category>/servers/<serverId>/groups/<groupId>. Example:
    // .../news/servers/4/groups/9 gives category "news" and serverUri .../news/servers/4.
    category = Uri.parse(groupUri).getPathSegments().get(0);
    serverUri = PROVIDER + category + "/servers/" + Uri.parse(groupUri).getPathSegments().get(2);
    textSize = new TextHelper(this).getTextSize();
    try {
      colorManager = new HDColorManager(this, "colors.xml");
    } catch (HotdogedException e) {
      Log.e(TAG, "Unable to load colors: " + e.getMessage());
      colorManager = null;
    }
    // The title is the group row's name column, or null when there is no row.
    getSupportActionBar().setTitle(column(Uri.parse(groupUri), "name"));
    lvMessages = (ListView) findViewById(R.id.listViewMessages);
    messageContainer = findViewById(R.id.messageContainer);
    lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openMessage((MessageItem) adapter.getItem(position));
      }
    });
    loadMessages();
  }

  /** Reads the group's items into the tree adapter; parents come from In-Reply-To, else References. */
  private void loadMessages() {
    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    HashMap<String, Long> idsByMessageId = new HashMap<String, Long>();
    // Sorted by date, so when two rows share a message_id, the later one's _id wins in the map.
    Cursor c = getContentResolver().query(Uri.parse(groupUri + "/items"), null, null, null, "date");
    while (c.moveToNext()) {
      HashMap<String, String> fields = new HashMap<String, String>();
      for (int i = 0; i < c.getColumnCount(); i++) {
        // Lower-casing with Locale.US keeps keys such as "message_id" the same whatever the device
        // locale.
        fields.put(c.getColumnName(i).toLowerCase(Locale.US), c.getString(i));
      }
      rows.add(fields);
      if (fields.get("message_id") != null) {
        // Trimmed to match the reference tokens, which are split on whitespace; _id must be
        // numeric or Long.valueOf throws.
        idsByMessageId.put(fields.get("message_id").trim(), Long.valueOf(fields.get("_id")));
      }
    }
    c.close();
    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    for (HashMap<String, String> fields : rows) {
      // In-Reply-To is tried first, then References from the last (the direct parent) back
      String[] refs = (fields.get("ref") + " " + fields.get("in_reply_to")).trim().split("\\s+");
      long parent = -1;
      // Example: ref "<a> <b>" and in_reply_to "<c>" give tokens <a>, <b>, <c>, checked as <c>,
      // <b>, then <a>. The loop stops at the first id present in this group; if none is, the item
      // stays a root with parent -1.
      for (int i = refs.length - 1; i >= 0 && parent == -1; i--) {
        if (idsByMessageId.containsKey(refs[i])) parent = idsByMessageId.get(refs[i]);
      }
      // The row's _id becomes the item id, and the same value is used later in itemUri.
      items.add(new MessageItem(Long.parseLong(fields.get("_id")), parent, category, fields,
          ItemAdapter.SortByTypes.THREAD, ItemAdapter.SortOrders.ASC));
    }
    try {
      // Scoring is on unless the group's scoring_disabled column is exactly "1", so a null or
      // missing value leaves it on.
      adapter = new ItemAdapter(this, items, -1, ItemAdapter.SortByTypes.THREAD, ItemAdapter.SortOrders.ASC,
          colorManager, textSize, treeIds, !"1".equals(column(Uri.parse(groupUri), "scoring_disabled")),
          new ScoreScope(this, new HDFilterDataPresenter(this, category)));
      lvMessages.setAdapter(adapter);
    } catch (Exception e) {
      // A failure here leaves adapter null and the list empty; the error is logged and shown.
      Log.e(TAG, "Error building message list: " + e.getMessage());
      Toast.makeText(this, "Error building message list: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /** Stores each message's thread root _id in its "tree" column when it changed. */
  private final TreeIdDeterminator treeIds = new TreeIdDeterminator() {
    @Override
    public void treeDeterminator(ArrayList<? extends AbstractTreeItem> data) {
      // Each item gets the _id of the latest level-0 item before it in data, so data must come in
      // tree order. Example: root 10, replies 11 and 12, then root 14 give trees 10, 10, 10 and
      // 14.
      long root = -1;
      for (AbstractTreeItem treeItem : data) {
        MessageItem item = (MessageItem) treeItem;
        if (item.getLevel() == 0) root = item.get_id();
        // Only changed values are written, so an unchanged tree costs no provider updates; the
        // field map is updated as well so it matches the database.
        if (item.getTree() != root) {
          item.setTree(root);
          item.getFields().put("tree", String.valueOf(root));
          ContentValues cv = new ContentValues();
          cv.put("tree", root);
          getContentResolver().update(itemUri(item.get_id()), cv, null, null);
        }
      }
    }
  };

  /** One column of the first row at uri as text. */
  private String column(Uri uri, String name) {
    Cursor c = getContentResolver().query(uri, new String[] { name }, null, null, null);
    // Null when the query returns no row; openMessage treats null like an empty value.
    String value = c.moveToFirst() ? c.getString(0) : null;
    c.close();
    return value;
  }

  /** The item's &lt;category&gt;/items/&lt;id&gt; URI, which updates it in any group. */
  private Uri itemUri(long id) {
    // Category-level path with no group segment, so the same URI form works from any group's list.
    return Uri.parse(PROVIDER + category + "/items/" + id);
  }

  /** Shows the message in place of the list and marks it read. */
  private void openMessage(MessageItem item) {
    currentItem = item;
    // The server's quoting setting is read on each open; a null or empty value becomes "NNTP"
    // below.
    String quoting = column(Uri.parse(serverUri), "server_quoting");
    Bundle args = new Bundle();
    args.putString("uri", groupUri + "/items/" + item.get_id());
    args.putString("groupuri", groupUri);
    args.putString("quoting", quoting == null || quoting.length() == 0 ? "NNTP" : quoting);
    args.putFloat("textsize", textSize);
    MessageFragment fragment = new MessageFragment();
    fragment.setArguments(args);
    // replace drops any message fragment already in the container, so only one message is shown at
    // a time.
    getSupportFragmentManager().beginTransaction().replace(R.id.messageContainer, fragment).commit();
    lvMessages.setVisibility(View.GONE);
    messageContainer.setVisibility(View.VISIBLE);
    ContentValues cv = new ContentValues();
    cv.put("read", 1);
    // The read flag is written through the provider, then copied to the item so the redraw shows
    // it without a reload.
    getContentResolver().update(itemUri(item.get_id()), cv, null, null);
    item.setRead(true);
    // Marks the opened item in the list so it stands out when the list returns.
    adapter.setSelectedMessageId(item.get_id());
    adapter.notifyDataSetChanged();
  }

  /** Called by MessageFragment after it saved the open message's star. */
  public void markCurrentArticleStarred(boolean starred) {
    if (currentItem != null) {
      currentItem.setStarred(starred);
      currentItem.getFields().put("starred", starred ? "1" : "0");
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onBackPressed() {
    if (messageContainer.getVisibility() == View.VISIBLE) {
      messageContainer.setVisibility(View.GONE);
      lvMessages.setVisibility(View.VISIBLE);
      // currentItem is set here, because the container becomes visible only through openMessage.
      lvMessages.setSelection(adapter.getPositionById(currentItem.get_id()));
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.messages_view, menu);
    // The write actions appear only when the category allows posting.
    menu.setGroupVisible(R.id.groupWrite, writable);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.item_search) {
      startActivity(new Intent(this, ActivitySearch.class).putExtra("group_uri", groupUri).putExtra("server_uri", serverUri));
    } else if (item.getItemId() == R.id.itemNew) {
      startActivity(new Intent(this, NewArticleView.class).putExtra("groupuri", groupUri));
    } else if (item.getItemId() == R.id.itemReply && currentItem != null) {
      // Reply needs an open message; with none, the item falls through to the superclass and
      // nothing starts.
      startActivity(new Intent(this, NewArticleView.class).putExtra("groupuri", groupUri)
          .putExtra("mode", NewArticleView.MODE_REPLY).putExtra("itemuri", groupUri + "/items/" + currentItem.get_id()));
    }
    return super.onOptionsItemSelected(item);
  }
}
