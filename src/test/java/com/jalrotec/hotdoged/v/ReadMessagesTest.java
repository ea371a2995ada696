/*
 * Robolectric tests for reading and being notified of news. Helpers insert a server with one
 * notifying group and messages whose stored article holds header lines and a body. One test opens
 * the group's message list, checks the threaded order, opens a reply and checks its header fields,
 * its quote colour, a link to its uuencoded attachment decoded into the cache directory, and its
 * read and starred flags. The other test sends content-updated broadcasts, drains the background
 * workers and checks one notification per server and their texts after a second sync.
 */
package com.jalrotec.hotdoged.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrotec.hotdoged.ContentUpdatedReceiver;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Workers;
import com.jalrotec.hotdoged.addressbook.UpdateABBroadcastReceiver;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.export.uue.UUEncoder;
import com.jalrotec.hotdoged.v.tree.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadMessagesTest {
  private static final String P = "content://com.jalrotec.hotdoged.provider/";
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = ctx.getContentResolver();

  /**
   * Each call inserts a new server, so two calls give two servers that each have a group of the
   * same name; notify 1 makes the group count for new-message notifications.
   */
  private Uri group(String serverName) {
    ContentValues cv = new ContentValues();
    cv.put("server_name", serverName);
    cv.put("server_ip", "127.0.0.1");
    Uri server = cr.insert(Uri.parse(P + "nntp/servers"), cv);
    cv = new ContentValues();
    cv.put("grouptype_id", 20);
    cv.put("name", "hotdoged.test");
    cv.put("notify", 1);
    return cr.insert(Uri.withAppendedPath(server, "groups"), cv);
  }

  /**
   * refs goes into both in_reply_to and ref so that a reply is threaded under its parent; the
   * returned row id is used as the list item id and in nntp/items URIs.
   */
  private long item(Uri group, String id, String refs, String from, String subject, long date, String body) {
    ContentValues cv = new ContentValues();
    cv.put("message_id", id);
    cv.put("in_reply_to", refs);
    cv.put("ref", refs);
    cv.put("from_name", from);
    cv.put("subject", subject);
    cv.put("date", date);
    cv.put("read", 0);
    cv.put("starred", 0);
    // Header lines, a blank line, then the body, as in a news article.
    cv.put("article", "From: " + from + "\nSubject: " + subject + "\nMessage-ID: " + id + "\n\n" + body);
    return Long.parseLong(cr.insert(Uri.withAppendedPath(group, "items"), cv).getLastPathSegment());
  }

  /**
   * Reads the first column of the first row; the column may be an expression such as "max(_id)",
   * and a query with no rows makes getString throw.
   */
  private String column(String uri, String column) {
    Cursor c = cr.query(Uri.parse(uri), new String[] { column }, null, null, null);
    c.moveToFirst();
    String s = c.getString(0);
    c.close();
    return s;
  }

  /**
   * The sleep gives background work time to finish, and idling then runs the results it posted to
   * the main thread.
   */
  private static void idle() throws InterruptedException {
    Thread.sleep(20);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listsThreadOrderShowsMessageSavesAttachmentReadAndStar() throws Exception {
    Uri group = group("Local INN");
    ByteArrayOutputStream uue = new ByteArrayOutputStream();
    // The attachment "note.txt" is uuencoded and appended to the reply's body.
    new UUEncoder("note.txt").encode(new ByteArrayInputStream("attached text".getBytes()), uue);
    // The reply is dated 60 seconds after the first message and 30 after "Other".
    item(group, "<1@test>", null, "Alice <alice@example.com>", "Hello", 1700000000L, "Hi all,\nsee http://example.com/page\n");
    item(group, "<3@test>", null, "Carol <carol@example.com>", "Other", 1700000030L, "Something else\n");
    long reply = item(group, "<2@test>", "<1@test>", "Bob <bob@example.com>", "Re: Hello", 1700000060L,
        "AL> Hi all,\nThanks!\n" + uue.toString());

    MessagesView mv = Robolectric.buildActivity(MessagesView.class, new Intent(ctx, MessagesView.class)
        .putExtra("groupuri", group.toString()).putExtra("writable", true)).setup().get();
    ListView list = (ListView) mv.findViewById(R.id.listViewMessages);
    String order = "";
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      MessageItem m = (MessageItem) list.getAdapter().getItem(i);
      order += m.getSubject() + "/" + m.getLevel() + ";";
    }
    // The reply sits under its parent at level 1 ahead of "Other", although "Other" is older.
    assertEquals("Hello/0;Re: Hello/1;Other/0;", order);

    // Position 1 is the reply, and its row id doubles as the list item id.
    list.performItemClick(null, 1, reply);
    View shown = mv.findViewById(R.id.messageContainer); // the list rows reuse some ids
    TextView body = (TextView) mv.findViewById(R.id.textViewBody);
    // Polls up to 200 times, about 20 ms each, until the body shows at least one link, finding the
    // view again each time since it may be replaced.
    for (int i = 0; i < 200 && !(body != null && body.getText() instanceof Spanned
        && ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length > 0); i++) {
      idle();
      body = (TextView) mv.findViewById(R.id.textViewBody);
    }
    assertTrue(((TextView) shown.findViewById(R.id.textViewFrom)).getText().toString().contains("Bob"));
    assertTrue(((TextView) shown.findViewById(R.id.textViewSubj)).getText().toString().contains("Re: Hello"));
    // The date line is the stored seconds formatted by the app's short date format.
    assertEquals("Date: " + Utils.formatDateShort("1700000060"), ((TextView) shown.findViewById(R.id.textViewDate)).getText().toString());
    assertTrue(body.getText().toString().contains("Thanks!"));
    int quote = body.getText().toString().indexOf("AL> Hi all,"); // in the first quote colour of colors.xml
    assertEquals(0xFF1565C0, ((Spanned) body.getText()).getSpans(quote, quote + 1, ForegroundColorSpan.class)[0].getForegroundColor());
    URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
    // The reply's text has no URL of its own, so its only link is the saved attachment; the link's
    // path lies in the cache directory and the file holds the decoded text.
    assertEquals(1, links.length);
    File attachment = new File(Uri.parse(links[0].getURL()).getPath());
    assertTrue(attachment.getAbsolutePath().startsWith(ctx.getCacheDir().getAbsolutePath()));
    assertEquals("attached text", new String(Files.readAllBytes(attachment.toPath())));
    // Opening the message marked it read in the provider.
    assertEquals("1", column(P + "nntp/items/" + reply, "read"));

    links[0].onClick(body); // asks before opening
    idle();
    // The confirmation is a fragment tagged "OpenUrl".
    assertNotNull(mv.getSupportFragmentManager().findFragmentByTag("OpenUrl"));

    // Tapping the star sets starred in the provider and also on the list item.
    shown.findViewById(R.id.textViewStarred).performClick();
    assertEquals("1", column(P + "nntp/items/" + reply, "starred"));
    assertTrue(((MessageItem) list.getAdapter().getItem(1)).isStarred());
  }

  @Test
  public void newMessagesPostOneNotificationPerServerOpeningItsGroups() throws Exception {
    // Notifications are posted only when this preference is on.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("notifications_enabled", true).commit();
    Uri g1 = group("First"), g2 = group("Second");
    item(g1, "<a@test>", null, "A <a@example.com>", "One", 1700000000L, "x\n");
    item(g2, "<b@test>", null, "B <b@example.com>", "Two", 1700000000L, "y\n");

    // Reports updated NNTP content the same way a finished sync does.
    Utils.notifyContentUpdated(ctx, "nntp", null, null, 1);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    shadowOf(Looper.getMainLooper()).idle(); // the scan is queued, and so is an address-book update
    // Runs the queued worker jobs to the end so that the notifications exist before they are read.
    Workers.drain(ContentUpdatedReceiver.class, "es");
    Workers.drain(UpdateABBroadcastReceiver.class, "es");
    List<Notification> all = shadowOf(nm).getAllNotifications();
    // One notification for each of the two servers.
    assertEquals(2, all.size());
    HashSet<String> servers = new HashSet<String>();
    HashSet<Integer> requestCodes = new HashSet<Integer>(); // equal intents within one ms stay apart
    for (Notification n : all) {
      Intent tap = shadowOf(n.contentIntent).getSavedIntent();
      assertEquals(GroupsView.class.getName(), tap.getComponent().getClassName());
      servers.add(tap.getStringExtra("server"));
      requestCodes.add(shadowOf(n.contentIntent).getRequestCode());
    }
    assertEquals(2, requestCodes.size());
    // The "server" extra is the group URI cut before "/groups/", which is the server's URI.
    assertTrue(servers.contains(g1.toString().replaceFirst("/groups/.*", "")));
    assertTrue(servers.contains(g2.toString().replaceFirst("/groups/.*", "")));

    Intent tap = shadowOf(all.get(0).contentIntent).getSavedIntent();
    // Opening GroupsView with the tapped intent sets last_notified of the listed groups to their
    // newest item id.
    Robolectric.buildActivity(GroupsView.class, tap).setup();
    String notified = tap.getStringArrayExtra("updatelastnotified")[0];
    assertEquals(column(notified + "/items", "max(_id)"), column(notified, "last_notified"));

    // the next sync brings one more message to the tapped group: each server's lines are new
    item(Uri.parse(notified), "<c@test>", null, "C <c@example.com>", "Three", 1700000001L, "z\n");
    // Second sync: the tapped group has one message past last_notified, and the other group still
    // counts its one message, so every notification reads "hotdoged.test: 1".
    Utils.notifyContentUpdated(ctx, "nntp", null, null, 1);
    shadowOf(Looper.getMainLooper()).idle();
    Workers.drain(ContentUpdatedReceiver.class, "es");
    Workers.drain(UpdateABBroadcastReceiver.class, "es");
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      assertEquals("hotdoged.test: 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
  }
}
