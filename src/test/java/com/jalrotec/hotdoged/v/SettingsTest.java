/*
 * Robolectric tests for the settings screen, which open SettingsActivity and take its
 * PreferenceFragment from the settings container. They change preferences through that fragment
 * and check that themes, colours, stored values and the app's readers of those values follow the
 * change. A last test checks the version shown on the About screen.
 */
package com.jalrotec.hotdoged.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.v.text.TextHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * Opening the screen also stores every preference's default, which the key check relies on.
   */
  private static PreferenceFragment openSettings() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
  }

  /**
   * The cast assumes the toolbar background is a ColorDrawable.
   */
  private static int toolbarColor(HDAppCompatActivity a) {
    return ((ColorDrawable) a.findViewById(R.id.hdToolbar).getBackground()).getColor();
  }

  @Test
  public void blackThemeChangesScreenThemeAndColours() throws Exception {
    // Built before the change, so it has the default white theme.
    AboutActivity white = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(R.style.Theme_Hdwhitetheme, white.getThemeResId());
    assertEquals(0xFFFFFFFF, new HDColorManager(white, "colors.xml").getBgColor1());

    ((ListPreference) openSettings().findPreference("theme")).setValue("black");

    // A theme is applied when an activity is created, so only a new activity shows black while the
    // earlier one keeps its toolbar colour.
    AboutActivity black = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(R.style.Theme_Hdblacktheme, black.getThemeResId());
    assertEquals(0xFF212121, toolbarColor(black));
    assertTrue(toolbarColor(white) != toolbarColor(black));
    HDColorManager colors = new HDColorManager(black, "colors.xml");
    assertEquals(0xFF000000, colors.getBgColor1());
    assertEquals(0xFFE0E0E0, colors.getFgMessageColor());
  }

  @Test
  public void eachKeyIsStoredWithTheTypeItsReaderExpects() {
    Context ctx = RuntimeEnvironment.getApplication();
    // Insertion order is kept; list and edit-text preferences are stored as strings even for
    // numbers, and checkboxes as booleans.
    Map<String, Object> set = new LinkedHashMap<>();
    set.put("theme", "blue");
    set.put("textsize", "22.0");
    set.put("show_inline_images", false);
    set.put("load_images_on_3g", false);
    set.put("process_uue", false);
    set.put("schedule_enabled", true);
    set.put("sync_mobile", "0");
    set.put("retry_interval", "30");
    set.put("purge_period", "24");
    set.put("backup_enabled", true);
    set.put("notifications_enabled", true);
    set.put("notifications_led", false);
    set.put("notifications_led_color", "00ff00");
    set.put("nntp_edit_wrap_quoting", true);
    set.put("nntp_wrap_line_size", "60");
    set.put("NNTP_wrap_unquoted", "0");
    set.put("ftn_edit_wrap_quoting", false);
    set.put("ftn_wrap_line_size", "50");
    set.put("FTN_wrap_unquoted", "1");

    PreferenceFragment f = openSettings();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // Opening the screen stores every preference's default: the screen holds exactly these keys.
    assertEquals(set.keySet(), prefs.getAll().keySet());
    for (Map.Entry<String, Object> e : set.entrySet()) {
      Preference p = f.findPreference(e.getKey());
      // The preference's class picks the setter, and any other kind is taken as an
      // EditTextPreference.
      if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) e.getValue());
      else if (p instanceof ListPreference) ((ListPreference) p).setValue((String) e.getValue());
      else ((EditTextPreference) p).setText((String) e.getValue());
      // The key is the failure message, so a wrong type names the key.
      assertEquals(e.getKey(), e.getValue(), prefs.getAll().get(e.getKey()));
    }

    assertEquals(R.style.Theme_Hdbluetheme, Utils.getTheme(ctx));
    assertEquals(22.0f, new TextHelper(ctx).getTextSize(), 0f);
    // The stored string "0" is read as an int; the default 1 applies only when the key is absent.
    assertEquals(0, Utils.getIntPrefValue(ctx, "sync_mobile", 1));
    assertEquals(30, Utils.getIntPrefValue(ctx, "retry_interval", 10));
    assertEquals(24, Utils.getPurgePeriod(ctx));
    // The stored hex string "00ff00" parses in base 16 to 0x00ff00.
    assertEquals(0x00ff00, Integer.parseInt(prefs.getString("notifications_led_color", "0000ff"), 16));
    assertEquals(60, Utils.getQuotingLineSize(ctx, "NNTP"));
    // Zero although "50" is stored, because wrapping of quotes is off for FTN.
    assertEquals(0, Utils.getQuotingLineSize(ctx, "FTN"));
    assertFalse(Utils.wrapUnquoted(ctx, "NNTP"));
    // The stored "0" reads as false and "1" as true.
    assertTrue(Utils.wrapUnquoted(ctx, "FTN"));
    assertFalse(prefs.getBoolean("show_inline_images", true));
    assertTrue(prefs.getBoolean("schedule_enabled", false));
  }

  @Test
  public void aboutShowsVersion() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // The About text contains the version string.
    assertTrue(((TextView) about.findViewById(R.id.textViewAbout)).getText().toString().contains("v2.13.5"));
  }
}
