/*
 * Lists the groups of one server from a content provider, using an SQL selection built from the
 * show-read, show-starred and show-invisible flags. getView decorates each row: last-message date,
 * bold names for unread groups, bracketed names for some group types, a new-message count and
 * alternating background colors. Rows of group type 10 get their total and unread counts from a
 * cache. A LoadFilterValues task on the given executor fills the cache and then sends an empty
 * message to the handler, which the constructor gives this adapter.
 */
package com.jalrotec.hotdoged.v;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class GroupsCursorAdapter extends SimpleCursorAdapter {
  public static final String TAG = "GroupsCursorAdapter";

  /**
   * The constructor receives an ExecutorService, but only execute is used.
   */
  private final Executor esLoader;

  private final Context context;
  private final Uri serverUri;
  private final GroupsView.DataChangeHandler handler;
  // Written by the loader thread, read in getView on the main thread.
  private final ConcurrentHashMap<Integer, Integer[]> cache = new ConcurrentHashMap<Integer, Integer[]>();

  private int bgColor1, bgColor2, textColor;
  private boolean showGroupDescription;

  public GroupsCursorAdapter(
      Context context,
      Uri serverUri,
      boolean showReadGroups,
      boolean showStarred,
      boolean showInvisible,
      ExecutorService esLoader,
      GroupsView.DataChangeHandler dataLoadedEventHandler,
       HDColorManager colorMananager
      ,boolean showGroupDescription) {

    // The cursor and column mapping start null and are set at the end by changeCursorAndColumns.
    super(context, R.layout.grouplist_item2, null, null, null, 0);

    this.context = context;
    this.serverUri = serverUri;
    this.esLoader = esLoader;
    this.handler = dataLoadedEventHandler;
    this.showGroupDescription = showGroupDescription;

    if (colorMananager != null) {
      bgColor1 = colorMananager.getBgColor1();
      bgColor2 = colorMananager.getBgColor2();
      textColor = colorMananager.getFgMessageColor();
    } else {
      bgColor1 = Color.WHITE;
      bgColor2 = Color.GRAY;
      textColor = Color.LTGRAY;
    }

    // The handler is handed this adapter before any loader task can signal it.
    handler.setAdapter(this);

    Uri groupsUri = Uri.withAppendedPath(this.serverUri, "groups");
    String groupsSelection;

    // AND binds tighter than OR in SQL, so the clauses appended below restrict only the part after
    // "or". Type-3 groups with messages pass regardless of those clauses. For example, with read
    // groups hidden and starred hidden, the selection becomes "(total>0 and grouptype_id=3) or
    // (unread>0 or (grouptype_id!=20 and grouptype_id!=3)) and (not (name='Starred' and
    // grouptype_id=10))".
    groupsSelection = "(total>0 and grouptype_id=3) or ";

    if (showReadGroups)
      groupsSelection += "grouptype_id!=3";
    else
      groupsSelection += "(unread>0 or (grouptype_id!=20 and grouptype_id!=3))";

    if (!showStarred) {
      groupsSelection += " and (not (name='Starred' and grouptype_id=10))";
      Log.d(TAG, "NOT showing starred group, selection:\n" + groupsSelection);
    }

    if (!showInvisible) {
      groupsSelection += " and (invisible<>1 or invisible is null)";
      Log.d(TAG, "NOT showing invisible groups, selection:\n" + groupsSelection);
    }

    // The projection is null, so all columns are returned. getView needs grouptype_id, new_msgs,
    // description and _id, which aren't in the mapped columns.
    Cursor c = this.context.getContentResolver().query(groupsUri, null, groupsSelection, null, null);

    // This array and the one below run in parallel: each column is bound to the view at the same
    // index.
    String[] from = new String[] {
        "name",
        "unread",
        "last_msg",
        "total"
    };

    int[] to = new int[] {
        R.id.textViewGroupName,
        R.id.textViewUnread,
        R.id.textViewLastMessage,
        R.id.textViewTotal
    };

    changeCursorAndColumns(c, from, to);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The superclass binds the four mapped columns first. The code below overrides some of that
    // text.
    View view = super.getView(position, convertView, parent);

    Cursor c = getCursor();
    int backgroundColor;

    if (c != null && c.moveToPosition(position)) {
      String last_msg = c.getString(c.getColumnIndex("last_msg"));
      int unread = c.getInt(c.getColumnIndex("unread"));
      int total = c.getInt(c.getColumnIndex("total"));

      TextView tvLastMessage = (TextView) view.findViewById(R.id.textViewLastMessage);
      TextView tvGroupName = (TextView) view.findViewById(R.id.textViewGroupName);
      TextView tvGroupDesc = (TextView) view.findViewById(R.id.textViewDescription);

      TextView tvTotal = (TextView) view.findViewById(R.id.textViewTotal);
      TextView tvUnsent = (TextView) view.findViewById(R.id.textViewUnsent);
      TextView tv2 = (TextView) view.findViewById(R.id.textView2);
      TextView tvTU = (TextView) view.findViewById(R.id.textViewTU);
      TextView tvNewMsgs = (TextView) view.findViewById(R.id.textViewNewMsgs);
      TextView tvUnread = (TextView) view.findViewById(R.id.textViewUnread);

      RelativeLayout rlTop = (RelativeLayout) view.findViewById(R.id.rlTop);

      // An empty or null last_msg shows "N/A" instead of calling formatDate.
      if (last_msg == null || last_msg.length() == 0) {
        tvLastMessage.setText("N/A");
      } else
        tvLastMessage.setText(formatDate(last_msg));

      int groupType = c.getInt(c.getColumnIndex("grouptype_id"));
      tvGroupName.setTextColor(textColor);

      // Type 5 with at least one message is shown in red.
      if (groupType == 5 && total > 0) {
        tvGroupName.setTextColor(Color.RED);
      }

      // With no unread messages, the unread field is set to "0" explicitly.
      if (unread > 0) {
        tvGroupName.setTypeface(null, Typeface.BOLD);
      } else {
        tvGroupName.setTypeface(null, Typeface.NORMAL);
        TextView tvUnreadTxt = (TextView) view.findViewById(R.id.textViewUnread);
        tvUnreadTxt.setText("0");
      }


      // Cleared first so a recycled view doesn't keep a previous row's description.
      tvGroupDesc.setText("");
      if(this.showGroupDescription) {
        String groupDesc = c.getString(c.getColumnIndex("description"));
        if (groupDesc != null && groupDesc.trim().length() > 0)
          tvGroupDesc.setText(groupDesc);
      }

      // The name was just bound from the cursor, so brackets don't pile up on reuse. "Inbox"
      // becomes "[ Inbox ]" for types 3, 5, 6, 7 and 10.
      switch (groupType) {
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
          tvGroupName.setText("[ " + tvGroupName.getText() + " ]");
          break;
      }

      int newMsgs = c.getInt(c.getColumnIndex("new_msgs"));

      // For example, 3 new messages shows "(+3)". INVISIBLE rather than GONE keeps the layout
      // width stable.
      if (newMsgs > 0) {
        tvNewMsgs.setText("(+" + newMsgs + ")");
        tvNewMsgs.setVisibility(View.VISIBLE);
      } else {
        tvNewMsgs.setVisibility(View.INVISIBLE);
      }


      tvTotal.setText(String.valueOf(total));

      // For type 10, the cached counts replace the provider's total and unread. On a cache miss,
      // the row keeps the provider values and a load is queued. Once the handler is signalled, a
      // later getView finds the cache entry.
      if (groupType == 10) {
        int group_id = c.getInt(c.getColumnIndex("_id"));
        Integer[] v = cache.get(group_id);

        if (v == null) {
          esLoader.execute(new LoadFilterValues(group_id));
        } else {
          tvTotal.setText(String.valueOf(v[0]));
          unread = v[1];
          tvUnread.setText(String.valueOf(unread));

          if (unread > 0) {
            tvGroupName.setTypeface(null, Typeface.BOLD);
          } else {
            tvGroupName.setTypeface(null, Typeface.NORMAL);
            TextView tvUnreadTxt = (TextView) view.findViewById(R.id.textViewUnread);
            tvUnreadTxt.setText("0");
          }
        }
      }



      if (position % 2 == 0)
        backgroundColor = bgColor1;
      else
        backgroundColor = bgColor2;

      // Every view that takes the row color is listed here, so any new view in the layout must be
      // added to get the background.
      View[] views = new View[]{
          rlTop
          , tvGroupName
          , tvUnsent
          , tvUnread
          , tv2
          , tvTU
          , tvTotal
          , tvNewMsgs,
          tvGroupDesc
          ,tvLastMessage
      };

      for (View v : views)
        v.setBackgroundColor(backgroundColor);
    }

    return view;
  }

    /**
     * Parses the stored timestamp in the default time zone and turns it into epoch seconds for
     * Utils.formatDateShort. For example, 1500 ms after the epoch becomes "1". Unparseable text
     * gives "N/A".
     */
    private String formatDate(String sDate)
    {
        if(sDate == null)
        {
          return "Date N/A";
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String value;

        try
        {
          Date d = df.parse(sDate);
          return Utils.formatDateShort(String.valueOf(d.getTime() / 1000));
        }
        catch(ParseException e)
        {
          value = "N/A";
        }

        return value;
    }

  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // A null cursor or a failed close is ignored, so finalization goes on to super.finalize.
      getCursor().close();
    }
    catch (Exception e)
    {
      // nothing to do
    }

    super.finalize();
  }

  /**
   * Runs on the executor thread. It counts all items and the unread items of one group, caches
   * both, and then signals the handler.
   */
  public class LoadFilterValues implements Runnable {

    private int groupId;

    public LoadFilterValues(int groupId) {
      this.groupId = groupId;
    }

    @Override
    public void run() {
      int total = 0, unread = 0;

      // The cache is checked again because repeated getView calls can queue several tasks for the
      // same group before the first one finishes.
      Integer[] v = cache.get(groupId);

      if (v == null) {
        Uri groupUri = Uri.withAppendedPath(serverUri, "groups/" + groupId + "/items");

        try {
          Cursor c = context.getContentResolver().query(groupUri, new String[]{"count(*)"}, null, null, null);

          if (c.moveToFirst()) {
            total = c.getInt(0);
          }

          c.close();

          // Only rows whose read value is not 1 are counted. Rows where read is NULL don't satisfy
          // "<>" in SQL, so they aren't counted.
          c = context.getContentResolver().query(groupUri, new String[]{"count(*)"}, "read <> ?", new String[]{"1"}, null);

          if (c.moveToFirst()) {
            unread = c.getInt(0);
          }

          c.close();

        } catch (Exception e) {
          Log.e("LoadFilterValues", "Error loading values: " + e.getMessage());
          e.printStackTrace();
        }

        Log.d("LoadFilterValues", "Values: total = " + total + ", unread = " + unread);
        // The array is {total, unread}, as read by getView. If a query failed, the zeros are still
        // cached, so that group isn't loaded again.
        cache.put(groupId, new Integer[]{total, unread});
      }

      // The handler is signalled even when the entry was already cached.
      handler.sendEmptyMessage(0);
    }
  }
}
