/*
 * Drives the app's content provider through a ContentResolver. The tests check the rows seeded
 * into a fresh database and a server inserted under a category path and read back through several
 * URI shapes. They also check a category updated by name and the refusal of a path no route
 * matches.
 */
package com.jalrotec.hotdoged.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBDataProviderTest {
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

  /**
   * Joins one column of every returned row with commas and returns "" when no row matches. A null
   * selection returns all rows, in the order the provider gives them.
   */
  private String column(String uri, String column, String selection) {
    Cursor c = cr.query(Uri.parse(P + uri), new String[] { column }, selection, null, null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
    c.close();
    return sb.toString();
  }

  @Test
  public void freshSchemaHasSeedRows() {
    assertEquals("nntp,ftn", column("Categories", "name", null));
    Cursor c = cr.query(Uri.parse(P + "templates/1"), null, null, null, null);
    assertEquals(1, c.getCount());
    c.close();
  }

  @Test
  public void serverInsertUnderCategoryIsReadByBothUriForms() {
    ContentValues cv = new ContentValues();
    cv.put("server_name", "s1");
    cv.put("category_id", 2);
    Uri uri = cr.insert(Uri.parse(P + "nntp/servers"), cv);
    String id = uri.getLastPathSegment();
    // The returned URI keeps the category path and ends with the new row id.
    assertEquals(P + "nntp/servers/" + id, uri.toString());
    assertEquals("nntp", column("servers", "category_name", "_id = " + id));
    assertEquals("s1", column("servers/" + id, "server_name", null));
    assertEquals("", column("ftn/servers", "server_name", null));
  }

  @Test
  public void categoryIsUpdatedByNameAndUnknownUrisAreRefused() {
    ContentValues cv = new ContentValues();
    cv.put("syncIntentName", "sync.me");
    assertEquals(1, cr.update(Uri.parse(P + "Categories/ftn"), cv, null, null));
    assertEquals("sync.me", column("Categories/2", "syncIntentName", null));
    try {
      // A segment after a server id matches no route. The provider must throw
      // IllegalArgumentException, and fail() is reached only if it does not.
      cr.query(Uri.parse(P + "nntp/servers/1/nothing"), null, null, null, null);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().startsWith("Wrong URI"));
    }
  }
}
