/*
 * Robolectric tests that drive the filter editor, the scores list, the search screen and the
 * message list against the app's content provider. setUp inserts one server with two groups before
 * each test. Helpers insert messages, read back subjects in date order, open EditFilterActivity
 * with the extras it reads, click buttons on rows of its filter list and fill in the value
 * chooser. Each test builds a filter or score through the screens, saves it, and then checks the
 * result code, the result intent and which messages the filter selects. The main looper is idled
 * after clicks so that posted dialogs and fragment transactions have happened before fragments are
 * looked up.
 */
package com.jalrotec.hotdoged.v.Filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.msg.Filter.*;
import com.jalrotec.hotdoged.v.MessagesView;
import com.jalrotec.hotdoged.v.tree.ItemAdapter;
import com.jalrotec.hotdoged.v.tree.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
  /**
   * Base of every provider URI; paths such as "nntp/servers" are appended directly, so the
   * trailing slash is needed.
   */
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final Application app = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = app.getContentResolver();
  /**
   * Presenter shared by filters built in code; it is used both to create default filters and by
   * the ScoreScope that applies scores in the list test.
   */
  private final FilterDataPresenter fdp = new HDFilterDataPresenter(app, null);
  /**
   * Set by setUp before each test: the server URI and the URI of its group "cur".
   */
  private Uri server, group;

  /** One server without user_name, its groups "cur" (3 messages) and "other" (1 message). */
  @Before
  public void setUp() {
    ContentValues cv = new ContentValues();
    cv.put("server_name", "s");
    // insert returns the new server's URI, and groups are inserted under it.
    server = cr.insert(Uri.parse(P + "nntp/servers"), cv);
    // "cur" gets three unread messages dated 1, 2 and 3: "X marks", "nothing" and "about X".
    group = group("cur", "X marks", "nothing", "about X");
    // group() skips the empty subjects but still advances the index, so "X elsewhere" gets date 5
    // and sorts after every message of "cur" in any view that spans both groups.
    group("other", "", "", "", "X elsewhere");
  }

  /**
   * Inserts a group of grouptype 20 under the current server, then one unread message for each
   * non-empty subject, dated by its position in the array plus one.
   */
  private Uri group(String name, String... subjects) {
    ContentValues cv = new ContentValues();
    cv.put("name", name);
    cv.put("grouptype_id", 20);
    Uri g = cr.insert(Uri.withAppendedPath(server, "groups"), cv);
    for (int i = 0; i < subjects.length; i++) {
      if (subjects[i].isEmpty()) continue;
      cv = new ContentValues();
      cv.put("subject", subjects[i]);
      cv.put("date", i + 1);
      cv.put("read", 0);
      cr.insert(Uri.withAppendedPath(g, "items"), cv);
    }
    return g;
  }

  /**
   * Joins the subjects of a group's items with commas in ascending date order; the result is an
   * empty string when the group has no items.
   */
  private String subjects(String groupUri) {
    Cursor c = cr.query(Uri.parse(groupUri + "/items"), new String[] { "subject" }, null, null, "date");
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
    c.close();
    return sb.toString();
  }

  /**
   * Builds the editor through its whole lifecycle; idKey says whether id is a group_id or a
   * score_id, scope is a FilterClass ordinal, and delete_on_cancel makes a cancelled edit remove
   * the record, which the score test checks.
   */
  private EditFilterActivity editor(int filterId, String idKey, int id, int scope) {
    return Robolectric.buildActivity(EditFilterActivity.class, new Intent(app, EditFilterActivity.class)
        .putExtra("filter_id", filterId).putExtra(idKey, id).putExtra("delete_on_cancel", 1)
        .putExtra("scope", scope)).setup().get();
  }

  /** Taps a button of the editor's row. */
  private void tap(EditFilterActivity a, int row, int button) {
    ListView lv = a.findViewById(R.id.lvFilterContents);
    // getView builds a fresh row from the adapter, so the click runs that row's listener directly;
    // idling then runs what the listener posted, such as showing a dialog.
    lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Idles first so that a dialog fragment committed just before can be found by its tag; the
   * result is null if there is none.
   */
  private Fragment dialog(EditFilterActivity a, String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    return a.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Types the value into the open value chooser and confirms it. */
  private void enterValue(EditFilterActivity a, String value) {
    Fragment chooser = dialog(a, "editValue");
    ((EditText) chooser.getView().findViewById(R.id.editTextValue)).setText(value);
    chooser.getView().findViewById(R.id.buttonOk).performClick();
  }

  @Test
  public void virtualGroupFromEditorListsMatchingMessages() {
    // The default filter is saved as a virtual group under the server, and the last segment of the
    // returned URI is the group id the editor needs.
    Uri vg = MessageFilter.Companion.createDefaultMessageFilter(fdp).saveToDbAsGroup(app, server, "New group", null, false, false);
    EditFilterActivity a = editor(MessageFilter.Companion.findFilterIdForGroup(app, vg), "group_id",
        Integer.parseInt(vg.getLastPathSegment()), FilterClass.GROUPS.ordinal());
    tap(a, 1, R.id.imageButtonDelete); // the default "subject contains HotdogEd"
    // Deleting asks first in a fragment tagged "confirm"; only its Ok removes the row.
    dialog(a, "confirm").getView().findViewById(R.id.buttonOk).performClick();
    // Add on row 0 opens a list dialog whose item 0 adds a condition.
    tap(a, 0, R.id.imageButtonAdd);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // "Condition"
    ((FieldAndRelationChooserDialog) dialog(a, "fieldAndRelation")).getFieldChosenListener()
        .fieldChosen(FilterField.SUBJECT, FilterRelation.CONTAINS);
    // "X" is found in "X marks", "about X" and "X elsewhere" but not in "nothing".
    enterValue(a, "X");
    shadowOf(a).clickMenuItem(R.id.itemSave);

    // Save finishes with result code 1 and returns the saved group's URI in "group_uri".
    assertEquals(1, shadowOf(a).getResultCode());
    assertEquals(vg.toString(), shadowOf(a).getResultIntent().getStringExtra("group_uri"));
    // The virtual group takes messages from both "cur" and "other", ordered by their dates 1, 3
    // and 5.
    assertEquals("X marks,about X,X elsewhere", subjects(vg.toString()));
  }

  @Test
  public void scoreRaisesAMessageAndAStrongNegativeOneHidesIt() throws Exception {
    // made as ActivityFilterList makes a new score, then edited to "subject contains nothing"
    Score up = new Score(MessageFilter.Companion.createDefaultMessageFilter(fdp), new Rate(20, RateCategory.RELATIVE));
    // The filter is saved first because its URI links the score row to it.
    Uri filterUri = up.getMessageFilter().saveToDb(app, "up");
    Uri scoreUri = up.saveToDb(app, filterUri);
    EditFilterActivity a = editor(Integer.parseInt(filterUri.getLastPathSegment()), "score_id",
        Integer.parseInt(scoreUri.getLastPathSegment()), FilterClass.SCORES.ordinal());
    // Row 1 holds the condition; Edit opens the value chooser for it.
    tap(a, 1, R.id.imageButtonEdit);
    enterValue(a, "nothing");
    shadowOf(a).clickMenuItem(R.id.itemSave);
    assertEquals(1, shadowOf(a).getResultCode());

    // a new score from the scores list: "subject contains about" saved with -150, absolute
    ActivityFilterList scores = Robolectric.buildActivity(ActivityFilterList.class,
        new Intent(app, ActivityFilterList.class).setData(Uri.parse("scores"))).setup().get();
    // Add New starts the editor for a new score; the captured intent is used both to build it and
    // to return its result.
    shadowOf(scores).clickMenuItem(R.id.itemAddNew);
    Intent edit = shadowOf(scores).getNextStartedActivity();
    a = Robolectric.buildActivity(EditFilterActivity.class, edit).setup().get();
    EditText rate = a.findViewById(R.id.editTextRate);
    CheckBox relative = a.findViewById(R.id.checkBoxRelative);
    assertEquals("20", rate.getText().toString()); // the new score's current rate
    assertTrue(relative.isChecked());
    tap(a, 1, R.id.imageButtonEdit);
    enterValue(a, "about");
    rate.setText("-150");
    relative.setChecked(false);
    shadowOf(a).clickMenuItem(R.id.itemSave);
    // Hands the editor's result back to the list so that it shows the new score with its
    // description.
    shadowOf(scores).receiveResult(edit, 1, shadowOf(a).getResultIntent());
    ListView scoreList = scores.findViewById(R.id.lvFilters);
    assertEquals("-150, absolute", ((MessageFilterItem) scoreList.getAdapter().getItem(1)).getDescription());
    // Three unsaved items with the subjects of "cur" and dates 1 to 3, so the scores can be
    // applied without the provider.
    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    for (String s : new String[] { "X marks", "nothing", "about X" }) {
      HashMap<String, String> f = new HashMap<String, String>();
      f.put("subject", s);
      f.put("date", String.valueOf(items.size() + 1));
      items.add(new MessageItem(items.size() + 1, -1, "nntp", f, ItemAdapter.SortByTypes.DATE, ItemAdapter.SortOrders.ASC));
    }
    // With ScoreScope the adapter applies the saved scores: "nothing" gets +20 and comes first
    // although "X marks" is older, "about X" is hidden by -150 absolute, and of the three items
    // two remain.
    ItemAdapter list = new ItemAdapter(app, items, -1, ItemAdapter.SortByTypes.DATE, ItemAdapter.SortOrders.ASC,
        null, 14f, data -> { }, true, new ScoreScope(app, fdp));
    assertEquals(2, list.getCount());
    assertEquals("nothing", ((MessageItem) list.getItem(0)).getSubject());
    assertEquals(20, ((MessageItem) list.getItem(0)).getScore());
    assertEquals("X marks", ((MessageItem) list.getItem(1)).getSubject());

    // a fresh score cancelled in the editor is gone again
    Uri fresh = up.getMessageFilter().saveToDb(app, "fresh");
    Uri freshScore = up.saveToDb(app, fresh);
    a = editor(Integer.parseInt(fresh.getLastPathSegment()), "score_id",
        Integer.parseInt(freshScore.getLastPathSegment()), FilterClass.SCORES.ordinal());
    // Back cancels the edit but still sets a result intent, and delete_on_cancel removes the score
    // row, so querying its URI returns no rows.
    a.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertNotNull(shadowOf(a).getResultIntent());
    Cursor c = cr.query(freshScore, null, null, null, null);
    assertEquals(0, c.getCount());
    c.close();
  }

  @Test
  public void searchInCurrentGroupOpensMessagesViewOnMatches() {
    // Opens the message list of "cur", which the search screen then takes as its current group.
    MessagesView current = Robolectric.buildActivity(MessagesView.class, new Intent(app, MessagesView.class)
        .putExtra("groupuri", group.toString())).setup().get();
    // The search menu item starts ActivitySearch, which is built from the started intent so that
    // it gets the group.
    shadowOf(current).clickMenuItem(R.id.item_search);
    ActivitySearch s = Robolectric.buildActivity(ActivitySearch.class, shadowOf(current).getNextStartedActivity()).setup().get();
    ((EditText) s.findViewById(R.id.editTextSearchText)).setText("x");
    // Starting the search from a group preselects searching only in that group.
    assertTrue(((CheckBox) s.findViewById(R.id.checkBoxSearchCurrentGroup)).isChecked());
    // The lowercase "x" still finds "X marks" and "about X", while "X elsewhere" stays out because
    // it is in "other".
    s.findViewById(R.id.imageButtonSearch).performClick();

    // Results open as a group in MessagesView, passed by its URI in "groupuri".
    Intent next = shadowOf(s).getNextStartedActivity();
    assertEquals(MessagesView.class.getName(), next.getComponent().getClassName());
    assertEquals("X marks,about X", subjects(next.getStringExtra("groupuri")));
    MessagesView mv = Robolectric.buildActivity(MessagesView.class, next).setup().get();
    // The results view lists the same two messages.
    assertEquals(2, ((ListView) mv.findViewById(R.id.listViewMessages)).getAdapter().getCount());
  }
}
