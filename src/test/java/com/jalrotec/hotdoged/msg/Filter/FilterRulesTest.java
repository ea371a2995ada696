/*
 * Checks message filters by running every relation two ways and requiring the same answer: as SQL
 * over the provider's item rows and in memory against a field map. Both paths share the fields
 * map, which insertMessage also writes as the single stored item. Further tests tie a virtual
 * group to a saved filter and carry a filter tree through flattening and the database. A last test
 * checks rate arithmetic and scoring.
 */
package com.jalrotec.hotdoged.msg.Filter;

import static com.jalrotec.hotdoged.msg.Filter.FilterRelation.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalrotec.hotdoged.db.DBDataProvider;
import com.jalrotec.hotdoged.v.tree.ItemAdapter;
import com.jalrotec.hotdoged.v.tree.MessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * One presenter is passed to every filter and group built here.
   */
  private final FilterDataPresenter fdp = new SimpleFilterDataPresenter();
  /**
   * The same values are written into the stored item and given to match, so both paths judge one
   * message.
   */
  private final HashMap<String, String> fields = new HashMap<String, String>();

  private Filter s(FilterRelation r, String v) {
    return new Filter(FilterField.SUBJECT, r, new StringFilterValue(v), fdp);
  }

  /**
   * The array is copied into an ArrayList because Arrays.asList returns a fixed-size list.
   */
  private FilterGroup and(FilterGroup... g) {
    return new AndFilterGroup(new ArrayList<FilterGroup>(Arrays.asList(g)), fdp);
  }

  /** Stores the one message the SQL runs against: subject "Hello World", from "Y", date 10. */
  private Uri insertMessage() {
    ContentValues cv = new ContentValues();
    cv.put("server_name", "s");
    // Builds a chain of rows, each under the URI the previous insert returned: a server under
    // nntp, a group under that server and one item under the group.
    Uri server = ctx.getContentResolver().insert(Uri.parse(P + "nntp/servers"), cv);
    cv = new ContentValues();
    cv.put("name", "g");
    cv.put("grouptype_id", 20);
    Uri group = ctx.getContentResolver().insert(Uri.withAppendedPath(server, "groups"), cv);
    fields.put("subject", "Hello World");
    fields.put("from_name", "Y");
    fields.put("date", "10");
    cv = new ContentValues();
    // Each map key becomes a column of the item row, so the keys must be item column names.
    for (String k : fields.keySet()) cv.put(k, fields.get(k));
    ctx.getContentResolver().insert(Uri.withAppendedPath(group, "items"), cv);
    return server;
  }

  /** Whether the message is selected by the SQL of g. */
  private boolean sql(FilterGroup g) {
    // Queries the items of the whole nntp category with the filter's SQL as the selection. A hit
    // means the one stored message matched.
    Cursor c = ctx.getContentResolver().query(Uri.parse(P + "nntp/items"), new String[] { "_id" },
        new MessageFilter(g, "", fdp).toSql(), null, null);
    boolean found = c.moveToFirst();
    c.close();
    return found;
  }

  @Test
  public void everyRelationMatchesAlikeInSqlAndInMemory() {
    insertMessage();
    // Each case holds a relation, a value and the expected result. A Long value is compared with
    // date 10: MORE 9 is true because 10 > 9, LESS 9 is false and MORE_OR_EQUALS 10 is true.
    Object[][] cases = { { EQUALS, "Hello World", true }, { NOT_EQUALS, "Hello World", false },
        { CONTAINS, "lo W", true }, { NOT_CONTAINS, "lo W", false }, { BEGINS_WITH, "World", false },
        { ENDS_WITH, "World", true }, { MORE, 9L, true }, { LESS, 9L, false }, { MORE_OR_EQUALS, 10L, true },
        { LESS_OR_EQUALS, 9L, false }, { EQUALS_CASE_INSENSITIVE, "hello WORLD", true },
        { NOT_EQUALS_CASE_INSENSITIVE, "hello WORLD", false }, { CONTAINS_CASE_INSENSITIVE, "LO w", true },
        { NOT_CONTAINS_CASE_INSENSITIVE, "xyz", true }, { BEGINS_WITH_CASE_INSENSITIVE, "hELLO", true },
        { ENDS_WITH_CASE_INSENSITIVE, "hello", false } };
    // Requires one case per relation, so a new enum constant fails here until it gets a case.
    assertEquals(FilterRelation.values().length, cases.length);
    for (Object[] c : cases) {
      FilterRelation r = (FilterRelation) c[0];
      Filter f = c[1] instanceof Long ? new Filter(FilterField.DATE, r, new LongFilterValue((Long) c[1]), fdp)
          : s(r, (String) c[1]);
      assertEquals(r + " in SQL", c[2], sql(f));
      assertEquals(r + " in memory", c[2], f.match(fields));
    }
    // Nested groups match the whole message, not one field at a time
    FilterGroup notContains = and(new NotFilter(s(CONTAINS, "lo W"), fdp));
    FilterGroup both = and(and(s(EQUALS, "Hello World"),
        new Filter(FilterField.FROM_NAME, EQUALS, new StringFilterValue("Y"), fdp)));
    assertEquals(false, sql(notContains));
    assertEquals(false, notContains.match(fields));
    assertEquals(true, sql(both));
    assertEquals(true, both.match(fields));
    // Case-sensitive relations and the LIKE wildcards % and _ in values
    assertEquals(false, sql(s(CONTAINS, "lo w")));
    assertEquals(false, sql(s(BEGINS_WITH, "hello")));
    // The "_" must be taken literally; as a LIKE wildcard it would match the "o" in "World".
    assertEquals(false, sql(s(ENDS_WITH_CASE_INSENSITIVE, "w_rld")));
    assertEquals(false, sql(s(CONTAINS, "%")));
  }

  @Test
  public void virtualGroupSelectsByItsFilterUntilTheFilterIsDeleted() {
    DBDataProvider.clearCache(); // a previous test's database had the same group ids
    Uri server = insertMessage();
    // Saves the filter as a group named "v" under the server. Reading that group's items runs the
    // filter, which finds the one message.
    Uri virtual = new MessageFilter(s(CONTAINS, "World"), "v", fdp).saveToDbAsGroup(ctx, server, "v", null, false, false);
    Uri items = Uri.withAppendedPath(virtual, "items");
    Cursor c = ctx.getContentResolver().query(items, null, null, null, null);
    assertEquals(1, c.getCount());
    c.close();
    int filterId = MessageFilter.Companion.findFilterIdForGroup(ctx, virtual);
    ctx.getContentResolver().delete(Uri.parse(P + "filters/" + filterId), null, null);
    c = ctx.getContentResolver().query(items, null, null, null, null);
    assertEquals(0, c.getCount());
    c.close();
  }

  @Test
  public void treeSurvivesFlatteningAndTheDatabase() {
    FilterGroup tree = and(s(CONTAINS, "a"),
        new OrFilterGroup(new ArrayList<FilterGroup>(Arrays.asList(s(BEGINS_WITH, "b"),
            new Filter(FilterField.FROM_NAME, EQUALS, new StringFilterValue("c"), fdp))), fdp),
        new NotFilter(s(ENDS_WITH, "d"), fdp));
    // Expected shape: every leaf in parentheses, case-sensitive text relations as glob with *
    // wildcards, EQUALS as =, groups joined by "and"/"or" and NotFilter as a "not" prefix.
    String sql = "((subject glob '*a*') and ((subject glob 'b*') or (from_name = 'c')) and not (subject glob '*d'))";
    assertEquals(sql, new MessageFilter(tree, "t", fdp).toSql());
    // asMutableList(null, 0) flattens the tree and constructFilterGroup rebuilds it. The same SQL
    // shows the nesting survived.
    FilterGroup rebuilt = MessageFilter.Companion.constructFilterGroup(tree.asMutableList(null, 0), null, fdp);
    assertEquals(sql, new MessageFilter(rebuilt, "t", fdp).toSql());

    // The last path segment of the returned URI is the new filter id, which the loading
    // constructor takes.
    Uri uri = new MessageFilter(tree, "t", fdp).saveToDb(ctx, "t");
    MessageFilter back = new MessageFilter(ctx, Integer.parseInt(uri.getLastPathSegment()), fdp);
    assertEquals(sql, back.toSql());
    assertEquals("t", back.getName());
  }

  @Test
  public void ratesAddUpAbsoluteReplaces() {
    Rate five = new Rate(5, RateCategory.ABSOLUTE);
    // RELATIVE 3 adds to 5 and the sum is relative: 8. An ABSOLUTE rate replaces instead, so the
    // result is -2.
    assertEquals(new Rate(8, RateCategory.RELATIVE), five.plus(new Rate(3, RateCategory.RELATIVE)));
    assertEquals(new Rate(-2, RateCategory.ABSOLUTE), five.plus(new Rate(-2, RateCategory.ABSOLUTE)));
    assertEquals("+5, absolute", five.toString());
    assertEquals("-2, relative", new Rate(-2, RateCategory.RELATIVE).toString());

    fields.put("subject", "Hello World");
    fields.put("date", "10");
    MessageItem item = new MessageItem(1, -1, "nntp", fields, ItemAdapter.SortByTypes.DATE, ItemAdapter.SortOrders.ASC);
    ScoreScope scope = new ScoreScope(Arrays.asList(
        new Score(new MessageFilter(s(CONTAINS, "Hello"), "", fdp), new Rate(-50, RateCategory.ABSOLUTE)),
        new Score(new MessageFilter(s(CONTAINS, "World"), "", fdp), new Rate(20, RateCategory.RELATIVE)),
        new Score(new MessageFilter(s(CONTAINS, "nope"), "", fdp), new Rate(99, RateCategory.RELATIVE))), fdp);
    // "Hello" gives absolute -50 and "World" adds relative 20, so -50 + 20 = -30. "nope" does not
    // match. An empty scope gives 0.
    assertEquals(-30, scope.apply(item));
    assertEquals(0, new ScoreScope(new ArrayList<Score>(), fdp).apply(item));
  }
}
