/*
 * Shows one row per server with a spinner for its sync interval, plus a check box for syncing over
 * mobile data. The list adapter loads the servers from the content provider, and each spinner
 * change is written at once to that server's row as schedule_time. The check box is saved only
 * when the user presses back, which also calls HDAlarm.setupAlarm. The adapter survives
 * configuration changes as the retained non-configuration instance, so the server list is not
 * reloaded then.
 */
package com.jalrotec.hotdoged.v;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrotec.hotdoged.HDAlarm;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.export.HotdogedException;

import java.util.ArrayList;

public class ScheduleActivity extends HDAppCompatActivity {

  private ListView lvShedule;
  private CheckBox cbSyncMobile;
  private ScheduleListAdapter adapter;
  private static final String SYNC_MOBILE = "sync_mobile";
  public static final String TAG = "ScheduleActivity";

  /**
   * INTERVALS and VALUES are parallel: the label at an index names the value at the same index, in
   * minutes, e.g. "1.5 hours" at index 7 is 90.
   */
  protected static final String[] INTERVALS = new String[]{
      "None", "10 mins", "15 mins", "20 mins", "30 mins", "45 mins",
      "1 hour", "1.5 hours", "2 hours", "4 hours", "8 hours", "12 hours", "24 hours"};

  protected static final int[] VALUES = new int[]{
      0, 10, 15, 20, 30, 45, 60, 90, 120, 240, 480, 720, 1440};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_schedule);
    cbSyncMobile = (CheckBox) findViewById(R.id.checkBoxSyncCell);
    lvShedule = (ListView) findViewById(R.id.listViewSchedule);

    try {
      // Defaults to 1, checked, when the preference is absent; any failure reading it is printed
      // and leaves the box as the layout set it.
      cbSyncMobile.setChecked(1 == Utils.getIntPrefValue(this, SYNC_MOBILE, 1));
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }

    // On recreation the adapter handed back by onRetainCustomNonConfigurationInstance is reused;
    // if none was retained, a new one reloads the servers.
    if (savedInstanceState != null) {
      adapter = (ScheduleListAdapter) getLastCustomNonConfigurationInstance();
      if (adapter == null) {
        adapter = new ScheduleListAdapter(this);
      } else {
        // The retained adapter keeps its items but works through this activity from now on.
        adapter.context = this;
        adapter.lInflater = LayoutInflater.from(this);
      }
    } else {
      adapter = new ScheduleListAdapter(this);
    }
    lvShedule.setAdapter(adapter);

  }

  @Override
  public void onBackPressed() {
    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
    // Stored as the string "1" or "0" under the same key that onCreate reads.
    ed.putString(SYNC_MOBILE, cbSyncMobile.isChecked() ? "1" : "0");
    ed.commit();

    // Runs on each back press, whether or not any interval or the check box changed.
    HDAlarm.setupAlarm(this, 0);
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Returning the adapter keeps its loaded items; it still points at this activity until the
    // next onCreate swaps its context and inflater.
    return adapter;
  }

  /**
   * Static, so the retained instance carries no hidden reference to the activity that built it;
   * its context and inflater fields are its only links, and they are reset on reuse.
   */
  private static class ScheduleListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater lInflater;
    private ArrayList<SheduleItem> sheduleItems = new ArrayList<SheduleItem>();

    public ScheduleListAdapter(Context ctx) {
      context = ctx;
      lInflater = (LayoutInflater) ctx
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Loads rows from the servers table of the provider; on failure the error is logged and
      // toasted and the list stays empty.
      Uri serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/servers");
      try {
        sheduleItems.clear();
        Utils.fillScheduler(ctx, serversUri, sheduleItems);
      } catch (HotdogedException e) {
        Log.e(TAG, e.getMessage());
        Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }

    // кол-во элементов
    @Override
    public int getCount() {
      return sheduleItems.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
      return sheduleItems.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
      // The server id serves as the row id, so ids follow the server rather than the row position.
      return sheduleItems.get(position).serverId;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = lInflater.inflate(R.layout.schedule_item, parent, false);
      }

      TextView tvCategoryName = (TextView) view.findViewById(R.id.textViewCategory);
      TextView tvServerName = (TextView) view.findViewById(R.id.textViewServer);
      Spinner spInterval = (Spinner) view.findViewById(R.id.spinnerInterval);

      final SheduleItem p = sheduleItems.get(position);
      tvCategoryName.setText(p.getCategoryName());
      tvServerName.setText(p.getServerName());
      // Views are recycled, so the row index is kept in the spinner's tag and read back in the
      // listener.
      spInterval.setTag(Integer.valueOf(position));
      // A new adapter and listener are set on every bind, so a recycled spinner shows and writes
      // to its current row only.
      ArrayAdapter<String> intValues = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, INTERVALS);
      intValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spInterval.setAdapter(intValues);
      spInterval.setPrompt("Sync interval");
      // An interval not in VALUES, such as 25, maps to index 0, "None".
      spInterval.setSelection(getIntervalPosition(VALUES, p.getInterval()));

      spInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long arg3) {
          // In this method position is the spinner index into VALUES; the row comes from the tag.
          Integer currentPosition = (Integer) adapterView.getTag();
          if (currentPosition != null) {
            int selectedValue = VALUES[position];
            SheduleItem p = sheduleItems.get(currentPosition.intValue());
            // Only a real change is written, so a selection report equal to the stored interval
            // causes no update.
            if (p.getInterval() != selectedValue) {
              p.setInterval(selectedValue);
              try {
                // A failed write is only logged; the in-memory interval has already been changed
                // and stays changed.
                updateServerIntervalDbInfo(p.getServerUri(), selectedValue);
                Log.d(TAG, "Interval for item " + currentPosition.intValue() + " set to " + selectedValue);
              } catch (Exception ex) {
                Log.e(TAG, "Failed to update interval for server +" + p.getServerUri() + ": " + ex.getMessage());
              }
            }
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
      });

      return view;
    }

    protected void updateServerIntervalDbInfo(Uri serverUri, int interval) {
      ContentValues cv = new ContentValues();
      cv.put("schedule_time", interval);
      // With a null selection the URI alone picks the row, and only the schedule_time column
      // changes.
      context.getContentResolver().update(serverUri, cv, null, null);
    }

    private int getIntervalPosition(int[] values, int interval) {
      // Linear search over the parallel array; no match falls back to index 0.
      for (int i = 0; i < values.length; i++)
        if (values[i] == interval) return i;
      return 0;
    }
  }

  /**
   * Holder for one row, filled by Utils.fillScheduler; serverUri is the content URI that interval
   * updates are written to.
   */
  public static class SheduleItem {
    private int serverId;
    private String serverName;
    private String categoryName;
    private int interval;
    private Uri serverUri;

    public int getServerId() {
      return serverId;
    }

    public void setServerId(int serverId) {
      this.serverId = serverId;
    }

    public String getServerName() {
      return serverName;
    }

    public void setServerName(String serverName) {
      this.serverName = serverName;
    }

    public String getCategoryName() {
      return categoryName;
    }

    public void setCategoryName(String categoryName) {
      this.categoryName = categoryName;
    }

    public int getInterval() {
      return interval;
    }

    public void setInterval(int interval) {
      this.interval = interval;
    }

    @Override
    public String toString() {
      return "SheduleItem [serverId=" + serverId + ", serverName="
          + serverName + ", categoryName=" + categoryName + ", interval="
          + interval + ", serverUri=" + serverUri + "]";
    }

    public Uri getServerUri() {
      return serverUri;
    }

    public void setServerUri(Uri uri) {
      this.serverUri = uri;
    }

  }

}
