package com.jalrotec.hotdoged.v;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalrotec.hotdoged.HDAlarm;
import com.jalrotec.hotdoged.R;

/**
 * Settings screen: res/xml/preferences.xml in a framework PreferenceFragment. A changed theme
 * applies to screens opened afterwards; a changed schedule or backup switch re-arms its alarm.
 */
public class SettingsActivity extends HDAppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /** Shows the preferences, stored in the default shared preferences. */
  public static class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    setTitle("Settings");
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(R.id.settingsContainer, new SettingsFragment()).commit();
    }
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if ("schedule_enabled".equals(key)) {
      HDAlarm.setupAlarm(this, 0);
    } else if ("backup_enabled".equals(key)) {
      HDAlarm.setupBackupAlarm(this, 0);
    }
  }
}
