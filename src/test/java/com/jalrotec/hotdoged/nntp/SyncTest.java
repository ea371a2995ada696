/*
 * Runs the content fetch service against a live news server that the test also reaches over a raw
 * NNTP socket. Before each test, categories are registered and a server is added with one
 * subscribed group positioned at the server's current last article. The service therefore fetches
 * only what the test posts. Each test posts articles tagged with a random string and starts the
 * service with an intent carrying a synctype and a URI. It then waits on the service's executor
 * and reads the stored rows through the provider. After each test, the executors of two receivers
 * are drained.
 */
package com.jalrotec.hotdoged.nntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalrotec.hotdoged.ContentUpdatedReceiver;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Workers;
import com.jalrotec.hotdoged.addressbook.UpdateABBroadcastReceiver;
import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.v.ScheduleActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** ContentFetchService against the INN server on 127.0.0.1:119 (.ci/inn.sh). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private static final String GROUP = "hotdoged.test";
  private static final String ACTION = "com.jalrotec.hotdoged.nntp.ContentFetchService";
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = ctx.getContentResolver();
  /**
   * Keeps subjects and Message-IDs distinct between runs against the same server, which keeps
   * older articles.
   */
  private final String tag = java.util.UUID.randomUUID().toString().substring(0, 8);
  private Uri server, group;

  @Before
  public void addServerAndGroup() throws IOException {
    GroupEntry.clearCache(); // rows of the previous test's database have the same URIs
    // Calls the receiver directly with the registration action before any row is inserted.
    new StartBCReceiver().onReceive(ctx, new Intent("com.jalrotec.hotdoged.register_categories"));
    ContentValues cv = new ContentValues();
    cv.put("server_name", "INN");
    cv.put("server_ip", "127.0.0.1");
    cv.put("server_active", 1);
    cv.put("keep_msg_amount_per_group", 100);
    cv.put("keep_msg_days_per_group", 30);
    server = cr.insert(Uri.parse("content://com.jalrotec.hotdoged.provider/nntp/servers"), cv);
    cv = new ContentValues();
    cv.put("grouptype_id", 20);
    cv.put("name", GROUP);
    // The GROUP reply reads "211 count low high name", so index 3 is the highest article number.
    // For "211 5 1 5 hotdoged.test" it is 5, and only later articles are fetched.
    cv.put("last_downloaded", Long.parseLong(nntp("GROUP " + GROUP).split(" ")[3])); // INN keeps older articles
    group = cr.insert(Uri.withAppendedPath(server, "groups"), cv);
  }

  @After
  public void waitForNotificationsAndAddressBook() throws Exception {
    Workers.drain(ContentUpdatedReceiver.class, "es");
    Workers.drain(UpdateABBroadcastReceiver.class, "es");
  }

  @Test
  public void groupSyncStoresDecodedHeadersAndBodies() throws Exception {
    // The first article has a B-encoded UTF-8 subject, a Q-encoded ISO-8859-1 sender and a base64
    // body.
    post("=?UTF-8?B?" + b64("Привет, " + tag, "UTF-8") + "?=", "=?ISO-8859-1?Q?J=F6rg?= <j@example.com>", "UTF-8",
        "base64", b64("Тело в base64\nвторая строка\n", "UTF-8"));
    // The KOI8-R subject is split into two adjacent Q words, and the space between them must
    // vanish when decoded. The body's "=\r\n" is a soft break that decoding removes.
    post("=?KOI8-R?Q?" + qp("Здравствуй,", "KOI8-R") + "?= =?KOI8-R?Q?" + qp(" " + tag, "KOI8-R") + "?=",
        "=?KOI8-R?B?" + b64("Вася", "KOI8-R") + "?= <v@example.com>", "koi8-r", "quoted-printable",
        qp("Текст в ", "KOI8-R") + "=\r\n" + qp("KOI8-R", "KOI8-R"));
    // started as startService does; a restart after the process is killed gets the intent again
    assertEquals(Service.START_REDELIVER_INTENT,
        Robolectric.buildService(ContentFetchService.class).create().get().onStartCommand(sync(1, group), 0, 1));
    drain();
    // Rows come in _id order, each giving from_name then subject, all joined by "|".
    assertEquals("Jörg <j@example.com>|Привет, " + tag + "|Вася <v@example.com>|Здравствуй, " + tag,
        rows(group + "/items", "from_name, subject", null));
    String articles = rows(group + "/items", "article", null);
    // The stored article keeps the blank line after the headers, followed by the decoded body
    // text.
    assertTrue(articles, articles.contains("\n\nТело в base64\nвторая строка\n"));
    assertTrue(articles, articles.contains("\n\nТекст в KOI8-R\n"));
  }

  @Test
  public void serverSyncPostsOutgoingItemAndMovesItToSent() throws Exception {
    // Type 5 gives the server's outgoing group id and type 6 its sent group id.
    long outgoing = Utils.getSpecialGroupIdForServer(ctx, 5, server);
    String msgId = "<" + tag + "@hotdoged.test>";
    ContentValues cv = new ContentValues();
    cv.put("subject", "Out " + tag);
    cv.put("article", "From: t@example.com\nNewsgroups: " + GROUP + "\nSubject: Out " + tag + "\nMessage-ID: " + msgId
        + "\n\nHello INN\n");
    cr.insert(Uri.parse(server + "/groups/" + outgoing + "/items"), cv);
    run(sync(2, server));
    assertTrue(nntp("ARTICLE " + msgId).startsWith("220"));
    assertEquals("", rows(server + "/groups/" + outgoing + "/items", "subject", null));
    assertEquals("Out " + tag, rows(server + "/groups/" + Utils.getSpecialGroupIdForServer(ctx, 6, server) + "/items",
        "subject", null));
    assertEquals("Out " + tag, rows(group + "/items", "subject", null)); // fetched back from INN

    // An article the server refuses stays in Outgoing
    cv.put("subject", "Refused " + tag);
    // No such group exists, so the server refuses the post and the item must stay in Outgoing.
    cv.put("article", "From: t@example.com\nNewsgroups: no.such.group\nSubject: Refused " + tag + "\n\nHello\n");
    cr.insert(Uri.parse(server + "/groups/" + outgoing + "/items"), cv);
    run(sync(5, server));
    assertEquals("Refused " + tag, rows(server + "/groups/" + outgoing + "/items", "subject", null));
  }

  @Test
  public void stopRequestEndsRunningSync() throws Exception {
    post("Stop " + tag, "s@example.com", "UTF-8", "8bit", "not fetched");
    // The executor has one thread, so while this task waits the queued sync cannot start before
    // the stop request arrives.
    CountDownLatch hold = new CountDownLatch(1);
    Workers.executor(ContentFetchService.class, "executorService")
        .submit(() -> hold.await(60, TimeUnit.SECONDS)); // the sync queues behind this
    ServiceController<ContentFetchService> c = Robolectric.buildService(ContentFetchService.class, sync(1, group)).create()
        .startCommand(0, 1);
    // The service counts as syncing from the start command, before its worker has run.
    assertTrue(c.get().isSyncing());
    shadowOf(c.get()).getLastForegroundNotification().contentIntent.send(); // the tap asks for synctype 4
    // The notification's content intent started the service again, and that intent is delivered as
    // start id 2.
    c.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    hold.countDown();
    drain();
    // The released sync saw the stop request and stored nothing.
    assertEquals("", rows(group + "/items", "subject", null));
    run(sync(1, group)); // last_downloaded was kept
    assertEquals("Stop " + tag, rows(group + "/items", "subject", null));
  }

  @Test
  public void alarmSyncsDueServerWritesLastSyncAndSetsNextAlarm() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("schedule_enabled", true).commit();
    // The interval is chosen on the schedule screen; Back saves it and sets the alarm.
    ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class).setup();
    screen.recreate(); // rotated: the list keeps its rows and works through the new screen
    ScheduleActivity schedule = screen.get();
    ListView list = (ListView) schedule.findViewById(R.id.listViewSchedule);
    shadowOf(list).populateItems();
    assertEquals(schedule, list.getChildAt(0).getContext());
    ((Spinner) list.getChildAt(0).findViewById(R.id.spinnerInterval)).setSelection(6); // 1 hour
    shadowOf(Looper.getMainLooper()).idle();
    schedule.onBackPressed();
    // The chosen interval is stored in minutes.
    assertEquals("60", rows(server.toString(), "schedule_time", null));
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    assertNotNull(shadowOf(am).getNextScheduledAlarm());
    post("Due " + tag, "d@example.com", "UTF-8", "8bit", "scheduled");
    ctx.sendBroadcast(new Intent("com.jalrotec.hotdoged.ScheduledUpdateBroadcastReceiver"));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(6, started.getIntExtra("synctype", 0));
    // Only the nntp server row is due, so the broadcast starts just one sync, with synctype 6, and
    // shows no toast.
    assertNull(ShadowToast.getTextOfLatestToast()); // the unregistered ftn row starts nothing
    run(started);
    assertEquals("Due " + tag, rows(group + "/items", "subject", null));
    long lastSync = Long.parseLong(rows(server.toString(), "last_sync", null));
    // last_sync is in seconds and must lie within 600 s of now.
    assertTrue(Math.abs(System.currentTimeMillis() / 1000 - lastSync) < 600);
    // the next alarm: nothing is due now, so it rings when the server is due again
    ctx.sendBroadcast(new Intent("com.jalrotec.hotdoged.ScheduledUpdateBroadcastReceiver"));
    shadowOf(Looper.getMainLooper()).idle();
    // The 60-minute interval adds 3600 s to last_sync, and the alarm time is in milliseconds. For
    // lastSync 1000 the alarm rings at 4,600,000.
    assertEquals((lastSync + 3600) * 1000, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
  }

  private static Intent sync(int type, Uri uri) {
    return new Intent(ACTION).putExtra("synctype", type).putExtra("uri", uri.toString());
  }

  /** Starts the service as startService does and waits for its worker. */
  private static void run(Intent intent) throws Exception {
    // Flags 0 and start id 1, as a fresh startService delivers.
    Robolectric.buildService(ContentFetchService.class, intent).create().startCommand(0, 1);
    drain();
  }

  private static void drain() throws Exception {
    Workers.drain(ContentFetchService.class, "executorService");
  }

  /**
   * Joins every column of every row with "|", ordered by _id. The columns string must use ", "
   * between names.
   */
  private String rows(String uri, String columns, String selection) {
    Cursor c = cr.query(Uri.parse(uri), columns.split(", "), selection, null, "_id");
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      for (int i = 0; i < c.getColumnCount(); i++) {
        sb.append(sb.length() > 0 ? "|" : "").append(c.getString(i));
      }
    }
    c.close();
    return sb.toString();
  }

  private static String b64(String text, String charset) {
    // The MIME encoder wraps output at 76 characters, so long texts span several lines.
    return Base64.getMimeEncoder().encodeToString(text.getBytes(Charset.forName(charset)));
  }

  /** Quoted-printable: every byte but plain ASCII as =XX (also fits a Q encoded word). */
  private static String qp(String text, String charset) {
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(Charset.forName(charset))) {
      // Bytes are signed, so non-ASCII bytes are negative and fail the range check. b & 255
      // restores 0 to 255 for the hex. Space, "=", "?" and "_" are encoded too: a space becomes
      // "=20".
      sb.append(b > 32 && b < 127 && "=?_".indexOf(b) < 0 ? String.valueOf((char) b) : String.format("=%02X", b & 255));
    }
    return sb.toString();
  }

  private static void post(String subject, String from, String charset, String cte, String body) throws IOException {
    // POST gets its go-ahead first, then the whole article is sent as one command ending with the
    // "." line. 240 means accepted.
    String reply = nntp("POST", "Newsgroups: " + GROUP + "\r\nFrom: " + from + "\r\nSubject: " + subject
        + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=" + charset + "\r\nContent-Transfer-Encoding: "
        + cte + "\r\n\r\n" + body + "\r\n.");
    assertTrue(reply, reply.startsWith("240"));
  }

  /** Sends each command (an article ends with its "." line) and returns the reply's first line to the last. */
  private static String nntp(String... commands) throws IOException {
    // Reads the greeting, then one line after each command, so only the first line of a multi-line
    // reply is read before the socket closes.
    try (Socket s = new Socket("127.0.0.1", 119)) {
      s.setSoTimeout(30000);
      // ISO-8859-1 maps every byte to one char and back, so the text sent is exactly the ASCII
      // built above.
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
      String reply = in.readLine();
      for (String command : commands) {
        out.write(command + "\r\n");
        out.flush();
        reply = in.readLine();
      }
      return reply;
    }
  }
}
