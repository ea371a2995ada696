/*
 * Robolectric tests that drive the article editor end to end. Before each test, a server, its
 * group hotdoged.test and one article are stored through the content provider. Each test then
 * works NewArticleView or a helper activity through menu clicks and faked activity results. Where
 * a test saves, it reads the row back from the server's Outgoing group with outgoing(). The
 * picture tests write a small PNG, attach it through the picker and the upload-method dialog, and
 * poll the main looper until the body text appears.
 */
package com.jalrotec.hotdoged.v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.export.uue.UUDecoder;
import com.jalrotec.hotdoged.v.pichosting.EditPicHostsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import rsh.RshHostStub;

@RunWith(RobolectricTestRunner.class)
public class WriteArticleTest {
  /**
   * Shared by setup and every test, so each test reads and writes the same provider data that
   * storeServerGroupAndMessage filled.
   */
  private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
  private String serverUri, groupUri, itemUri;

  @Before
  public void storeServerGroupAndMessage() {
    ContentValues cv = new ContentValues();
    cv.put("server_ip", "127.0.0.1");
    cv.put("user_name", "Me");
    cv.put("user_address", "me@example.org");
    cv.put("server_quoting", "NNTP");
    cv.put("signature", "My sig");
    serverUri = cr.insert(Uri.parse("content://com.jalrotec.hotdoged.provider/nntp/servers"), cv).toString();
    cv = new ContentValues();
    cv.put("grouptype_id", 20);
    cv.put("name", "hotdoged.test");
    groupUri = cr.insert(Uri.parse(serverUri + "/groups"), cv).toString();
    cv = new ContentValues();
    cv.put("from_name", "Ann Author <ann@example.org>");
    cv.put("subject", "Hi");
    cv.put("message_id", "<a1@example.org>");
    cv.put("article", "From: Ann Author <ann@example.org>\nSubject: Hi\nMessage-ID: <a1@example.org>\n\nHello there\n");
    itemUri = cr.insert(Uri.parse(groupUri + "/items"), cv).toString();
  }

  /**
   * Sets the target class on the caller's intent and adds groupuri, so each editor opens in
   * hotdoged.test; setup() carries the activity through create, start and resume.
   */
  private NewArticleView start(Intent intent) {
    return Robolectric.buildActivity(NewArticleView.class, intent.setClass(RuntimeEnvironment.getApplication(),
        NewArticleView.class).putExtra("groupuri", groupUri)).setup().get();
  }

  /** The one item of the server's Outgoing group: column values. */
  private String outgoing(String column) throws HotdogedException {
    long outgoing = Utils.getSpecialGroupIdForServer(RuntimeEnvironment.getApplication(), 5, Uri.parse(serverUri));
    Cursor items = cr.query(Uri.parse(serverUri + "/groups/" + outgoing + "/items"), new String[] { column }, null, null, null);
    // Exactly one row is required, so a test that uses this may save only once.
    assertEquals(1, items.getCount());
    items.moveToFirst();
    return items.getString(0);
  }

  @Test
  public void replyIsQuotedAndSavedAsPostableArticle() throws Exception {
    NewArticleView a = start(new Intent().putExtra("mode", NewArticleView.MODE_REPLY).putExtra("itemuri", itemUri));
    ListView parts = a.findViewById(R.id.listViewParts);
    // The stored body "Hello there" becomes the first part, quoted as " > Hello there".
    assertEquals(" > Hello there", parts.getAdapter().getItem(0).toString());
    parts.getOnItemClickListener().onItemClick(parts, null, 0, 0);
    Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(" > Hello there", edit.getStringExtra("quotetext"));
    // The answer comes back as RESULT_REPLY with position 0, which must match the part clicked
    // above.
    shadowOf(a).receiveResult(edit, ReplyPartView.RESULT_REPLY, new Intent().putExtra("replytext", "My answer").putExtra("position", 0));
    shadowOf(a).clickMenuItem(R.id.itemSave);
    assertTrue(a.isFinishing());
    String article = outgoing("article");
    // The "Re: " prefix comes from the subject "Hi", X-Comment-To from from_name, and both
    // References and In-Reply-To from message_id.
    assertTrue(article, article.startsWith("From: Me <me@example.org>\nNewsgroups: hotdoged.test\nSubject: Re: Hi\n"
        + "X-Comment-To: Ann Author <ann@example.org>\nReferences: <a1@example.org>\nIn-Reply-To: <a1@example.org>\n"
        + "MIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\n\n"));
    // Body order: the quoted line, then the answer, then the "-- " separator and the server's
    // signature.
    assertTrue(article, article.endsWith("8bit\n\n > Hello there\nMy answer\n-- \nMy sig\n"));
  }

  @Test
  public void longReplyScrollsToItsLastPart() throws Exception {
    StringBuilder body = new StringBuilder();
    // Each pass adds one quoted line and one answer, for example i=0 gives "AB> q0\n\nanswer
    // 0\n\n"; 40 passes make 80 parts.
    for (int i = 0; i < 40; i++) body.append("AB> q").append(i).append("\n\nanswer ").append(i).append("\n\n");
    ContentValues cv = new ContentValues();
    cv.put("from_name", "Ann Author <ann@example.org>");
    cv.put("article", "From: Ann Author <ann@example.org>\nSubject: Many\n\n" + body);
    itemUri = cr.insert(Uri.parse(groupUri + "/items"), cv).toString();
    // Stored before start() so the editor reads it while building the parts; the count of 80 below
    // is for this setting.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("nntp_edit_wrap_quoting", false).commit();
    NewArticleView a = start(new Intent().putExtra("mode", NewArticleView.MODE_REPLY).putExtra("itemuri", itemUri));
    ListView parts = a.findViewById(R.id.listViewParts);
    assertEquals(80, parts.getAdapter().getCount());
    parts.setSelection(79);
    // Without a layout pass the ListView has no visible children, so getLastVisiblePosition would
    // not reflect the selection.
    parts.layout(0, 0, 320, 480);
    assertEquals(79, parts.getLastVisiblePosition());
  }

  @Test
  public void addressBookMessageCarriesTheRecipient() throws Exception {
    // A bare Activity stands in for the caller, so the intent that composeMessage starts can be
    // taken from its shadow.
    Activity book = Robolectric.buildActivity(Activity.class).setup().get();
    AddressBookAdapter.composeMessage(book, 1, 1, "Bob", "bob@example.org");
    // The captured intent is used as is, without start(), so the recipient arrives only through
    // what composeMessage put in it.
    NewArticleView a = Robolectric.buildActivity(NewArticleView.class, shadowOf(book).getNextStartedActivity()).setup().get();
    assertEquals("Bob <bob@example.org>", ((EditText) a.findViewById(R.id.editTextTo)).getText().toString());
    ((EditText) a.findViewById(R.id.editTextSubject)).setText("Hello Bob");
    ((EditText) a.findViewById(R.id.editTextBody)).setText("Text");
    shadowOf(a).clickMenuItem(R.id.itemSave);
    // The recipient is also stored in its own to_name column, apart from the article text.
    assertEquals("Bob <bob@example.org>", outgoing("to_name"));
    assertTrue(outgoing("article").contains("\nNewsgroups: hotdoged.test\nSubject: Hello Bob\nX-Comment-To: Bob <bob@example.org>\n"));
  }

  @Test
  public void splittingAQuotedPartRequotesBothHalves() {
    SplitPartActivity s = Robolectric.buildActivity(SplitPartActivity.class, new Intent(RuntimeEnvironment.getApplication(),
        SplitPartActivity.class).putExtra("part", " > one two\n > three").putExtra("part_position", 3)).setup().get();
    EditText et = s.findViewById(R.id.editTextPart);
    // Offset 6 in " > one two" is just after "one", so the typed x makes " > onex two".
    et.setSelection(6);
    et.performClick();
    // typed on a hardware keyboard
    et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
    et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
    s.findViewById(R.id.buttonSplit).performClick();
    // The split falls at the cursor; the second half loses its leading space and gets " > " again,
    // so both halves stay quoted.
    assertEquals(" > onex", shadowOf(s).getResultIntent().getStringExtra("first"));
    assertEquals(" > two\n > three", shadowOf(s).getResultIntent().getStringExtra("second"));
  }

  private File picture() throws Exception {
    // An 8x6 PNG in the app's files dir; the tests attach it by a file URI.
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.png");
    try (FileOutputStream out = new FileOutputStream(f)) {
      Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }

  /** Attaches the picture through the menu, the picker and the upload-method list; returns the body. */
  private String attach(NewArticleView a, File picture, int method) throws Exception {
    shadowOf(a).clickMenuItem(R.id.itemAttachPicture);
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    // The argument indexes the upload-method list: the tests use 0 for UUE and 1 for RSH.
    shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(method);
    EditText body = a.findViewById(R.id.editTextBody);
    // Waits up to 200 x 50 ms, about 10 s, idling the main looper so results posted from
    // background work run. It returns as soon as any text appears.
    for (int i = 0; i < 200 && body.getText().length() == 0; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return body.getText().toString();
  }

  @Test
  public void uuePictureIsEncodedIntoTheArticle() throws Exception {
    NewArticleView a = start(new Intent());
    String body = attach(a, picture(), 0);
    assertTrue(body, body.startsWith("begin 644 pic.jpg\n") && body.endsWith("`\nend\n"));
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    new UUDecoder().decodeBuffer(new ByteArrayInputStream(body.getBytes("ISO-8859-1")), decoded);
    // The comparison is against the cache copy pic.jpg, not the PNG, because that copy is what
    // gets encoded; reading the body as ISO-8859-1 keeps one byte per char for the decoder.
    assertArrayEquals(Files.readAllBytes(new File(a.getCacheDir(), "pic.jpg").toPath()), decoded.toByteArray());
    shadowOf(a).clickMenuItem(R.id.itemSave);
    assertTrue(outgoing("article").contains("\n\nbegin 644 pic.jpg\n"));
  }

  @Test
  public void rshUploadPutsTheLinkIntoTheArticle() throws Exception {
    // Port 0 makes the stub take a free port; the finally block stops it even when an assertion
    // fails.
    HttpServer host = RshHostStub.start(0);
    try {
      String url = "http://127.0.0.1:" + host.getAddress().getPort();
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString("pic_hosting", "RSH," + url + "|").commit();
      NewArticleView a = start(new Intent());
      File picture = picture();
      // Trimmed because the body may hold whitespace around the link.
      String link = attach(a, picture, 1).trim();
      assertTrue(link, link.startsWith(url + "/pics/"));
      try (java.io.InputStream in = new URL(link).openStream()) {
        // The stub serves the stored upload, so the fetched bytes must equal the PNG file exactly.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
      }
      shadowOf(a).clickMenuItem(R.id.itemSave);
      assertTrue(outgoing("article").endsWith("\n\n" + link + "\n\n-- \nMy sig\n"));
    } finally {
      host.stop(0);
    }
  }

  @Test
  public void picHostListIsSavedInOrder() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("pic_hosting", "RSH,http://a|RSH,http://b|").commit();
    ActivityController<EditPicHostsActivity> c = Robolectric.buildActivity(EditPicHostsActivity.class).setup();
    ListView hosts = c.get().findViewById(R.id.listViewHosts);
    // The down button on row 0 moves a below b.
    hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.buttonDown).performClick();
    c.get().findViewById(R.id.buttonAddNew).performClick();
    // Idling lets the dialog fragment commit, so findFragmentByTag can find it.
    shadowOf(Looper.getMainLooper()).idle();
    StringEnterDialog dlg = (StringEnterDialog) c.get().getSupportFragmentManager().findFragmentByTag("add_host");
    ((EditText) dlg.getView().findViewById(R.id.editTextData)).setText("http://c");
    dlg.getView().findViewById(R.id.buttonOk).performClick();
    // The list is written to preferences on pause; the new host is appended last with the RSH
    // prefix.
    c.pause();
    assertEquals("RSH,http://b|RSH,http://a|RSH,http://c|",
        PreferenceManager.getDefaultSharedPreferences(c.get()).getString("pic_hosting", null));
  }
}
