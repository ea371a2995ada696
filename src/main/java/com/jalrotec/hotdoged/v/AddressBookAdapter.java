/*
 * Shows address-book records from a content provider as list rows, keeping only those that match
 * an SQL selection and a case-insensitive text filter. The constructor stores the selection and
 * filter, picks the colors, then calls refreshCursor, which queries the provider and rebuilds the
 * in-memory list that getCount, getItem, getItemId and getView all read. getView binds a row and
 * stores the record's id, category, name and address as tags on the message button. A click reads
 * those tags and calls composeMessage, which uses getFirstGroupUriForCategory to build a group URI
 * and then starts NewArticleView.
 */
package com.jalrotec.hotdoged.v;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.ABAbstractUpdater;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;

import java.util.ArrayList;

public class AddressBookAdapter extends BaseAdapter {

  private static final String TAG = "AddressBookAdapter";
  
  private Context context;
  private LayoutInflater lInflater;
  /**
   * The adapter's only backing store. It is final, so refreshCursor clears and refills this same
   * list instead of replacing it.
   */
  private final ArrayList<ABAbstractUpdater.ABItem> data = new ArrayList<ABAbstractUpdater.ABItem>();
  private String selection, filter;
  private Uri addressesUri;
  
  /**
   * View.setTag(int, Object) needs keys that are app resource ids, so these ids serve as tag keys.
   * The button's click listener reads the record back through them.
   */
  public static final int KEY_ID = R.id.addressbook_id; // tag
  public static final int KEY_CATEGORY_ID = R.id.category_id; // tag
  public static final int KEY_NAME = R.id.addressbook_name; // tag
  public static final int KEY_ADDR = R.id.addressbook_address; // tag
  
  private int bgColor1, bgColor2, fgColorUnSelected, fgLinkColor;
  private int backgroundColor;
  /**
   * When true, the per-row message button is hidden.
   */
  private boolean selectOnly;


  public AddressBookAdapter(Context ctx, String dbSelection, String filter, HDColorManager cm, boolean selectOnly) 
  {     
    this.context = ctx;
    this.selection = dbSelection;
    this.filter = filter;
    this.selectOnly = selectOnly;

    lInflater = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    Log.d(TAG, "Selection: " + this.selection);
    
    // Every refreshCursor call queries this URI.
    addressesUri = Uri.parse("content://com.jalrotec.hotdoged.provider/addresses");
    
    // When cm is null, a fixed fallback palette is used instead.
    if(cm != null)
    {
      bgColor1 = cm.getBgColor1();
      bgColor2 = cm.getBgColor2();
      fgColorUnSelected = cm.getFgColorUnSelected();
      fgLinkColor = cm.getFgLinkColor();
    }
    else
    {
      bgColor1 = Color.WHITE;
      bgColor2 = Color.GRAY;
      fgColorUnSelected = Color.BLACK;
      fgLinkColor = Color.BLUE;
    }
    // A failed first load is logged rather than thrown, so the adapter is still built, just empty.
    try
    {
      refreshCursor();
    }
    catch(HotdogedException e)
    {
      Log.e(TAG, "Error while refreshing cursor: " + e.getMessage());
    }
  }
  
  @Override
  public int getCount()
  {
    return data.size();
  }

  @Override
  public Object getItem(int position)
  {
    return data.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return data.get(position).id;
  }
  
  /**
   * Synchronized so two refreshes on one adapter can't interleave their clear and add steps on the
   * shared list.
   */
  public synchronized void refreshCursor() throws HotdogedException
  {
    Cursor c = null;  
    
    try
    {
      // The sort is case-insensitive on name, with address breaking ties between equal names.
      String sortFields = "upper(name), address";
      
      ContentResolver cr = context.getContentResolver();
      // The projection order fixes the column indexes 0 to 3 read below.
      c = cr.query(addressesUri, new String[] { "_id", "category_id", "name", "address" }, selection, null, sortFields);
      
      // The list is cleared before refilling so repeated refreshes don't duplicate rows. If the
      // query yields no cursor, the list stays empty and the exception below is thrown.
      data.clear();
      
      if(c.moveToFirst())      
        do
        {
          ABAbstractUpdater.ABItem item = new ABAbstractUpdater.ABItem();
                          
          item.id = c.getLong(0);
          item.category_id = c.getLong(1);
          item.name = c.getString(2);      
          item.address = c.getString(3);
          
          // A null or empty filter keeps every row. Otherwise a row is kept if the filter appears
          // anywhere in its name or address, ignoring case. For example, the filter "smi" keeps
          // the name "John Smith", because "JOHN SMITH" contains "SMI".
          if(filter == null || filter.length() <= 0 || item.name.toUpperCase().contains(filter.toUpperCase()) || item.address.toUpperCase().contains(filter.toUpperCase()))
            data.add(item);            
        }
        while(c.moveToNext());
      
      notifyDataSetChanged();
    }
    catch(Exception e)
    {
      // Any failure is rethrown wrapped in HotdogedException, and the finally block still closes
      // the cursor.
      throw new HotdogedException(e);
    }
    finally
    {
      if(c != null && !c.isClosed())
        c.close();
    }
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    // Views are recycled, so every color, visibility and tag below is set again on each call, or a
    // row would show the previous row's state.
    if (view == null) 
    {
      view = lInflater.inflate(R.layout.address_book_item, parent, false);
    }

    
    
    TextView tvName = (TextView) view.findViewById(R.id.textViewName);
    TextView tvAddress = (TextView) view.findViewById(R.id.textViewAddress);
    TextView tvAddInfo01 = (TextView) view.findViewById(R.id.textViewAddInfo01);
    Button buttonMessage = (Button) view.findViewById(R.id.buttonMessage);
    
    RelativeLayout llTop = (RelativeLayout) view.findViewById(R.id.llTop);
    LinearLayout llSubTop = (LinearLayout) view.findViewById(R.id.llSubTop);
    
    tvName.setTextColor(fgColorUnSelected);
    tvAddress.setTextColor(fgLinkColor);
    tvAddInfo01.setTextColor(fgColorUnSelected);
    
    // Even positions get bgColor1 and odd positions get bgColor2. For example, row 0 is bgColor1
    // and row 1 is bgColor2.
    if(position % 2 == 0)
      backgroundColor = bgColor1;
    else
      backgroundColor = bgColor2;   
    
    tvName.setBackgroundColor(backgroundColor);
    tvAddress.setBackgroundColor(backgroundColor);
    tvAddInfo01.setBackgroundColor(backgroundColor);
    
    llTop.setBackgroundColor(backgroundColor);
    llSubTop.setBackgroundColor(backgroundColor);
    
    // The extra-info line starts hidden and is shown below only when the item has non-blank text.
    tvAddInfo01.setVisibility(View.GONE);
    
    if(selectOnly)
      buttonMessage.setVisibility(View.GONE);
    else
      buttonMessage.setVisibility(View.VISIBLE);
    
    // bind data from selected element to view
    
    try
    {
      // Positions beyond the list leave the row styled but without text or a listener.
      if(data != null && data.size() > position)
      {
        ABAbstractUpdater.ABItem abItem = data.get(position);
        
        tvName.setText(abItem.name);
        tvAddress.setText(abItem.address);
                
        String addInfo01 = abItem.add_info_01;
        
        if(addInfo01 != null && addInfo01.trim().length() > 0)
        {
          tvAddInfo01.setVisibility(View.VISIBLE);
          tvAddInfo01.setText(addInfo01);
        }
        
        // Tags are set on every bind, so a recycled button always carries the current row's
        // record. The long values are autoboxed to Long.
        buttonMessage.setTag(KEY_CATEGORY_ID, abItem.category_id);
        buttonMessage.setTag(KEY_ID, abItem.id);
        buttonMessage.setTag(KEY_NAME, abItem.name);
        buttonMessage.setTag(KEY_ADDR, abItem.address);
        
        View.OnClickListener clickListener = new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The listener reads the tags from the clicked view at click time, and the casts match
            // the boxed Long values set above.
            long id = (Long) v.getTag(KEY_ID);
            long category_id = (Long) v.getTag(KEY_CATEGORY_ID);
            String toName = (String) v.getTag(KEY_NAME);
            String toAddr = (String) v.getTag(KEY_ADDR);
            
            composeMessage(context, id, category_id, toName, toAddr);
          }       
        };
        
        buttonMessage.setOnClickListener(clickListener);
      }
    }    
    catch(Exception e)
    {
      Log.e(TAG, "Error in address book adapter: " + e.getMessage());
    }

    return view;
  }
  
  /**
   * Opens NewArticleView in MODE_TO, addressed to the given name and address, in the first group of
   * the record's category. If no group is found, the error is logged and nothing is started.
   */
  public static void composeMessage(final Context context, final long id, final long category_id, final String toName, final String toAddr)
  {
    Log.d(TAG, "Message will be sent to address record " + id + ", category = " + category_id + ", name: " + toName + ", address: " + toAddr);
    
    try
    {
      // The group URI is resolved first. If that throws, no intent is built or started.
      Intent myIntent = new Intent(context, NewArticleView.class)
        .putExtra("groupuri", getFirstGroupUriForCategory(context, (int) category_id))
        .putExtra("mode", NewArticleView.MODE_TO)
        .putExtra("toname", toName)
        .putExtra("toaddr", toAddr)
        .putExtra("changegroup", true);
        
      context.startActivity(myIntent);
    }
    catch(HotdogedException e)
    {
      Log.e(TAG, "Failed to send message: " + e.getMessage());
    }            
  }  
  
  /**
   * Looks up the category name for the id, queries the servers under that category and takes the
   * first row's _id. It then queries that server's groups and returns the URI of the first group.
   * With server 4 and group 17, the result is the servers URI followed by "4/groups/17". With no
   * sort order given, "first" means the provider's default order.
   */
  public static String getFirstGroupUriForCategory(Context context, int categoryId) throws HotdogedException
  {
    String categoryName = Utils.getCategoryNameById(context, categoryId);
    
    Cursor cServers = null, cGroups = null;
    // Every path that leaves rc empty throws, so a normal return always carries a group URI.
    String rc = "";
    
    Uri serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/servers");
    
    try
    {
      cServers = context.getContentResolver().query(serversUri, new String[] { "_id" }, null, null, null);

      if (cServers.moveToFirst())
      {
        long serverId = cServers.getLong(0);
        // The servers cursor is closed before the second query. The finally block checks isClosed
        // so it doesn't close it twice.
        cServers.close();
     
        Uri groupsUri = Uri.withAppendedPath(serversUri, serverId + "/groups");
      
        cGroups = context.getContentResolver().query(groupsUri, new String[] { "_id" }, null, null, null);
        
        if (cGroups.moveToFirst())
        {
          long groupId = cGroups.getLong(0);
          rc = Uri.withAppendedPath(groupsUri, String.valueOf(groupId)).toString();
        }
        else
        {
          // A toast shows the reason to the user before the exception is raised.
          Toast.makeText(context, "No groups found for category: " + categoryName, Toast.LENGTH_LONG).show();
          throw new HotdogedException("No groups found for category: " + categoryName);
        }
      }
      else
      {
          Toast.makeText(context, "No servers found for category: " + categoryName, Toast.LENGTH_LONG).show();
          throw new HotdogedException("No servers found for category: " + categoryName);
      }
    }
    catch(Exception e)
    {
      // Everything, including the HotdogedExceptions thrown just above, is wrapped again, so the
      // caller's exception carries the original as its cause.
      throw new HotdogedException(e);
    }
    finally
    {
      if(cServers != null && !cServers.isClosed())
          cServers.close();
      
      if(cGroups != null && !cGroups.isClosed())
          cGroups.close();
    }
    
    return rc;
  }
}
