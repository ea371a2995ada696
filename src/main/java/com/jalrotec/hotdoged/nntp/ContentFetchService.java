/*
 * Synchronises NNTP newsgroups into the app's content provider and posts queued outgoing articles.
 * onStartCommand admits one sync at a time: it puts the service in the foreground and hands a
 * SyncTask to a single-thread executor, while a type 4 request only raises the stop flag. SyncTask
 * picks a run by sync type. A server run opens one NNTP connection, sends unsent articles, then
 * calls fetchGroup for each group; fetchGroup purges old rows, chooses the article range, parses
 * headers and bodies and inserts rows. The synchronized isSyncing and needsStop flags are shared
 * between the main thread and the worker, and the loops poll needsStop between lines, articles,
 * groups and servers.
 */
package com.jalrotec.hotdoged.nntp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.jalrotec.hotdoged.HDAlarm;
import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ServerEntry;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.mime.MIMEException;
import com.jalrotec.mime.MimeDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

/**
 * Android service that synchronises NNTP groups for the "nntp" category on one background thread.
 * Each start intent carries "synctype": 1 is one group, 2 is one server, 3 is a whole category, 5
 * sends unsent messages, 6 syncs the servers due by their schedule, and 4 asks a running sync to
 * stop.
 */
public class ContentFetchService extends Service {

    /**
     * Part of the provider URI used by runSyncDue and the category passed to every content-updated
     * notification.
     */
    public static final String CATEGORY_NAME = "nntp";
    private static final boolean SOCKET_KEEPALIVE = true;
    private static final int SOCKET_TIMEOUT = 120;  //seconds
    private static final String TAG = "ContentFetchService";
    private static final int NOTIF_ID = 1;
    /**
     * Bodies longer than this are cut to their first 3000 lines and get a notice line in front;
     * truncated bodies are not transfer-decoded.
     */
    private static final int MAX_LINES_TO_FETCH = 3000;

    /**
     * Static, so it is shared by every instance of the service; with one thread, SyncTasks run one
     * after another in the order they are submitted.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * Set to this in onCreate and used as the Context for notifications and PendingIntents.
     */
    private Service service;
    /**
     * Created anew for each admitted sync in onStartCommand, then edited by updateNotification and
     * SyncTask, so those need onStartCommand to have run first.
     */
    private Notification notification;
    /**
     * Read and written only through synchronized accessors, because the main thread and the
     * executor thread both use it.
     */
    private boolean isSyncing = false;
    private boolean needsStop = false;
    /**
     * Hours between purges: -1 disables purging, 0 purges on every fetch, and a positive value
     * purges once that many hours have passed since the group's stored purge time.
     */
    private int purgePeriod;
    /**
     * Delivers a synctype 4 intent back to this service, so tapping the notification asks the
     * running sync to stop.
     */
    private PendingIntent pendingIntent;

    /**
     * The most recent start intent, overwritten by every onStartCommand including rejected ones;
     * the worker passes it to stopService when it finishes.
     */
    private Intent intent;

    private int syncType;
    private String object;

    public synchronized boolean isSyncing() {
        return isSyncing;
    }

    /**
     * When nntpClient is null, opens and authenticates its own connection and closes it in
     * finally; a caller's client is used and left open. Only the first group with grouptype_id 5
     * is sent from, and any failure is rethrown as a HotdogedException.
     */
    public void sendUnsent(NNTPClient nntpClient, Uri serverUri) throws HotdogedException {
        Cursor cursor = null;
        // Set before connecting, so a connection that nntpConnectAndAuth leaves open when it throws
        // is closed too.
        boolean toDisconnect = false;
        try {
            ServerEntry server = new ServerEntry(this, serverUri);
            if (nntpClient == null) {
                nntpClient = new NNTPClient(server.getServer_codepage());
                toDisconnect = true;
                nntpConnectAndAuth(nntpClient, server);
            }
            Uri groupsUri = Uri.withAppendedPath(serverUri, "groups");
            cursor = getContentResolver().query(groupsUri, new String[]{"_id"}, "grouptype_id = ?", new String[]{String.valueOf(5)}, null);
            if (cursor.moveToFirst()) {
                sendFromGroup(nntpClient, Uri.withAppendedPath(groupsUri, cursor.getString(0)), serverUri);
            } else {
                Log.e(TAG, "Outgoing group not found for server");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new HotdogedException("Failed to send messages: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (toDisconnect) {
                nntpDisconnect(nntpClient);
            }
        }
    }

    /**
     * Posts every item in the group in cursor order. Posting permission is checked once, and only
     * if at least one item exists; a refusal there aborts the whole batch.
     */
    public void sendFromGroup(NNTPClient nntpClient, Uri groupUri, Uri serverUri) throws HotdogedException {
        Cursor cursor = null;
        try {
            ServerEntry server = new ServerEntry(this, serverUri);
            Uri itemsUri = Uri.withAppendedPath(groupUri, "items");
            cursor = getContentResolver().query(itemsUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                if (!nntpClient.isAllowedToPost()) {
                    String errorMsg = "Not allowed to post to server " + server.getServer_ip();
                    Log.e(TAG, errorMsg);
                    throw new HotdogedException(errorMsg);
                }
                String fullArticle;
                // Used with curMessage for the "Sending n of total" progress text, which counts
                // refused articles as well.
                int totalMessages = cursor.getCount();
                int curMessage = 1;
                do {
                    updateNotification("Sending unsent messages", "Sending " + curMessage + " of " + totalMessages + ". Tap to stop.");
                    fullArticle = cursor.getString(cursor.getColumnIndex("article"));
                    if (postSingleMessage(nntpClient, fullArticle)) {
                        ContentValues cv = new ContentValues();
                        // move the posted message to the server's sent group
                        cv.put("group_id", Utils.getSpecialGroupIdForServer(this, 6, serverUri));
                        cv.put("read", 1);
                        // The item is addressed by its own _id under the same items URI it was
                        // read from.
                        getContentResolver().update(Uri.withAppendedPath(itemsUri, cursor.getString(cursor.getColumnIndex("_id"))), cv, null, null);
                    } else {
                        // A refused article stays in the outgoing group, unsent.
                        Log.e(TAG, "Article not posted: " + nntpClient.getReplyString());
                    }
                    curMessage++;
                } while (cursor.moveToNext());
            } else {
                Log.i(TAG, "No outgoing messages for server " + server.getServer_name());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new HotdogedException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * postArticle returns null when the server refuses the POST. completePendingCommand must
     * follow writer.close(), because it reads the server's reply to the finished article. Returns
     * false when the server refused either.
     */
    private boolean postSingleMessage(NNTPClient nntpClient, String fullArticle) throws IOException {
        Writer writer = nntpClient.postArticle();
        if (writer != null) {
            writer.write(fullArticle);
            writer.close();
            return nntpClient.completePendingCommand();
        }
        return false;
    }

    /**
     * Returns the number of articles inserted. Purging runs for every group, but only grouptype_id
     * 20 is fetched. A server argument of null is loaded from the group's URI, and a null client
     * gets a private connection that is closed in finally. last_downloaded is written back in
     * finally, even on stop or failure.
     */
    public int fetchGroup(NNTPClient nntpClient, ServerEntry server, GroupEntry group, int purgePeriod) throws HotdogedException {
        int newMessages = 0;
        boolean toDisconnect = false;
        Log.i(TAG, "Processing group: " + group.getName());
        try {
            if (server == null) {
                Uri serverUri = group.getServerUri();
                server = new ServerEntry(this, serverUri);
            }
            HashMap<String, String> headers = new HashMap<String, String>();
            NewsgroupInfo newsgroupInfo = new NewsgroupInfo();
            String preferredGroupCp = Utils.getPreferredCodePage(server, group);
            // Runs before the type check, so groups that are never fetched are still purged.
            purgeGroup(server, group, purgePeriod);
            if (group.getGrouptype_id() == 20) {
                updateNotification("Fetching " + group.getName(), "Tap to stop synchronization");
                if (nntpClient == null) {
                    toDisconnect = true;
                    nntpClient = new NNTPClient(preferredGroupCp);
                    nntpConnectAndAuth(nntpClient, server);
                }
                nntpClient.setEncoding(preferredGroupCp);
                // Fills newsgroupInfo with the server's article count and first and last numbers;
                // false ends the fetch with 0.
                if (!nntpClient.selectNewsgroup(group.getName(), newsgroupInfo)) {
                    Log.d(TAG, "Group " + group.getName() + " is no longer active on server.");
                    return 0;
                }
                if (newsgroupInfo.getArticleCountLong() == 0) {
                    Log.d(TAG, "Group " + group.getName() + " is empty on server.");
                    return 0;
                }
                // Resumes after the last article stored. Example: server range 100..500 with
                // last_downloaded 300 gives 301.
                long firstArticle = Math.max(newsgroupInfo.getFirstArticleLong(), group.getLast_downloaded() + 1);
                long lastArticle = newsgroupInfo.getLastArticleLong();
                int skippedArticlesCount = 0;
                // A group value of 0 falls back to the server's per-group limit.
                int msgPerGroup = group.getKeep_msg_amount_per_group();
                if (msgPerGroup == 0) {
                    msgPerGroup = server.getKeep_msg_amount_per_group();
                }
                // Caps the run at the newest msgPerGroup articles. Example: first 301, last 500,
                // keep 100: 500 - 100 = 400 > 301, so first becomes 401 and 401..500 are fetched.
                if (lastArticle - msgPerGroup > firstArticle) {
                    firstArticle = lastArticle - msgPerGroup + 1;
                }
                for (long curArticle = firstArticle; curArticle <= lastArticle; curArticle++) {
                    // Checked before each article; the return still runs finally, so the articles
                    // inserted so far are recorded in last_downloaded.
                    if (isNeedsStop()) {
                        Log.d(TAG, "Stop requested.");
                        return newMessages;
                    }
                    // Articles already stored are counted so that the progress figures below leave
                    // them out.
                    if (articleExistsInDb(group.getGroupUri(), curArticle)) {
                        skippedArticlesCount++;
                        continue;
                    }
                    // The map is reused across articles, so it must be emptied before each parse.
                    headers.clear();
                    try {
                        // A null reader or a malformed header throws here; the article is skipped
                        // and last_downloaded does not move past it.
                        parseNNTPArticleHeaders(preferredGroupCp, nntpClient.retrieveArticleHeader(curArticle), headers);
                    } catch (HotdogedException e) {
                        Log.e(TAG, "Wrong article header in article " + curArticle + ": " + e.getMessage());
                        continue;
                    }
                    // Example: first 401, last 500, two skipped, current 410 gives "Article 8 of
                    // 98".
                    updateNotification("Fetching " + group.getName(), "Article " + (curArticle - firstArticle + 1 - skippedArticlesCount) +
                            " of " + (lastArticle - firstArticle + 1 - skippedArticlesCount) + ", tap to stop synchronization");
                    String contentCp, transferEncoding = getTransferEncoding(headers);
                    // Uses the charset from Content-Type, or the group's preferred code page when
                    // the header has none.
                    if ((contentCp = getContentTypeCodePage(headers)) == null) {
                        contentCp = preferredGroupCp;
                    }
                    // If switching to the article's charset throws, the stream falls back to the
                    // preferred code page and the article is still read.
                    try {
                        nntpClient.setEncoding(contentCp);
                    } catch (Exception e) {
                        Log.e(TAG, "Encoding set error for NNTP stream: " + e.getMessage());
                        nntpClient.setEncoding(preferredGroupCp);
                    }
                    // False when the server has no such article; the number is skipped.
                    if (!nntpClient.selectArticle(curArticle)) {
                        Log.e(TAG, "Article " + curArticle + " defined, but does not exist on server.");
                        continue;
                    }
                    // The reader yields the whole article, with headers, a blank line and then the
                    // body, which is the layout the decoders in getArticleBody split on.
                    String msg = getArticleBody(contentCp, transferEncoding, nntpClient.retrieveArticle(curArticle, null));
                    // msg is null only when a stop was requested mid-read; nothing is inserted and
                    // the next loop check returns.
                    if (msg != null) {
                        insertArticle(curArticle, group.getGroupUri(), headers, msg);
                        newMessages++;
                        // Advances only on a successful insert, and is narrowed to int for
                        // storage.
                        group.setLast_downloaded((int) curArticle);
                    }
                }
            } else {
                return newMessages;
            }
        } catch (SocketException se) {
            Log.e(TAG, "Net: " + se.getMessage());
            se.printStackTrace();
            throw new HotdogedException("Net: " + se.getMessage());
        } catch (IOException ioe) {
            Log.e(TAG, "I/O: " + ioe.getMessage());
            ioe.printStackTrace();
            throw new HotdogedException("I/O: " + ioe.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Unknown error: " + e.getMessage());
            e.printStackTrace();
            throw new HotdogedException("Unknown error: " + e.getMessage());
        } finally {
            // Persisting here lets the next run resume right after the last inserted article,
            // whatever way the method ended.
            Utils.setLastDownloaded(this, group.getGroupUri(), group.getLast_downloaded());
            if (toDisconnect) {
                nntpDisconnect(nntpClient);
            }
        }
        return newMessages;
    }

    /**
     * Extracts and upper-cases the charset parameter. Example: 'text/plain; charset="utf-8";
     * format=flowed' gives "UTF-8". Returns null when the header or its charset= is missing, or
     * when the extracted value is empty.
     */
    private String getContentTypeCodePage(HashMap<String, String> headers) {
        String contentType = headers.get("Content-Type");
        String result = null;
        if (contentType != null) {
            if (contentType.contains("charset=")) {
                contentType = contentType.replaceFirst("^.*charset=\"?(.+?)\"?(;[ \\t].*)?$", "$1").toUpperCase();
                if (contentType.length() != 0) {
                    result = contentType;
                }
            }
        }
        return result;
    }

    private String getTransferEncoding(HashMap<String, String> headers) {
        return headers.get("Content-Transfer-Encoding");
    }

    /**
     * With period 0 it purges without recording a time; with a positive period it records the new
     * purge time before deleting. Example: stored purge time T and period 24 allow the next purge
     * from T + 86400 seconds.
     */
    private void purgeGroup(ServerEntry server, GroupEntry group, int purgePeriod) throws HotdogedException {
        if (purgePeriod == -1) {
            Log.d(TAG, "No purging scheduled for group " + group.getName());
        } else {
            if (purgePeriod > 0) {
                long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                long timeToPurge = group.getPurged() + (purgePeriod * 60 * 60);
                if (currentTime < timeToPurge) {
                    Log.d(TAG, "Not yet purging group " + group.getName() + ", purge scheduled for " + Utils.date2NntpDate(timeToPurge));
                    return;
                } else {
                    Utils.setPurgeTimestamp(this, group.getGroupUri(), currentTime);
                    Log.d(TAG, "Purging group " + group.getName());
                }
            }
            updateNotification("Purging " + group.getName(), "Tap to stop synchronization");
            boolean purgeRead = group.isPurge_read();
            // Group keep limits override the server's only when they are greater than 0.
            int maxArticles = server.getKeep_msg_amount_per_group();
            if (group.getKeep_msg_amount_per_group() > 0) {
                maxArticles = group.getKeep_msg_amount_per_group();
            }
            int maxDays = server.getKeep_msg_days_per_group();
            if (group.getKeep_msg_days_per_group() > 0) {
                maxDays = group.getKeep_msg_days_per_group();
            }
            Calendar cal = Calendar.getInstance();
            // Cutoff in epoch seconds. Example: 30 days gives now minus 2592000.
            long purgeDate = cal.getTimeInMillis() / 1000 - maxDays * 24 * 60 * 60;
            if (purgeRead) {
                // Read articles go first when the group asks for it, then articles older than the
                // cutoff.
                getContentResolver().delete(Uri.withAppendedPath(group.getGroupUri(), "items"), "read = ?", new String[]{"1"});
            }
            getContentResolver().delete(Uri.withAppendedPath(group.getGroupUri(), "items"), "date < ?", new String[]{String.valueOf(purgeDate)});
            // The count is taken after the deletes above. Example: 1200 left, keep 1000 gives 200.
            int artCount = getArticleCount(group) - maxArticles;
            if (artCount > 0) {
                // Removes the artCount rows with the lowest _id in this group, which are the
                // earliest inserted.
                getContentResolver().delete(Uri.withAppendedPath(group.getGroupUri(), "items"), "_id in (select _id from items_nntp where " +
                        "group_id=? order by _id limit ?)", new String[]{String.valueOf(group.get_id()), String.valueOf(artCount)});
            }
            Log.d(TAG, "Group " + group.getName() + " purged OK, purge read = " + purgeRead + ", keep articles = " + maxArticles + ", keep days = " + maxDays);
        }
    }

    /**
     * Counts rows with a count(_id) projection; 0 when the cursor is empty, and any failure is
     * rethrown as a HotdogedException.
     */
    private int getArticleCount(GroupEntry group) throws HotdogedException {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Uri.withAppendedPath(group.getGroupUri(), "items"), new String[]{"count(_id)"}, null, null, null);
            int result = 0;
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new HotdogedException("Error getting article count: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the stop PendingIntent only if onCreate has not set it. Calling startForeground
     * again with the same id replaces the notification shown.
     */
    public void updateNotification(String notificationTitle, String notificationText) {
        if (pendingIntent == null) {
            Intent intent = new Intent("com.jalrotec.hotdoged.nntp.ContentFetchService", null, service, ContentFetchService.class);
            intent.putExtra("synctype", 4);
            pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notification.setLatestEventInfo(service, notificationTitle, notificationText, pendingIntent);
        startForeground(NOTIF_ID, notification);
    }

    /**
     * True when any row in the group has this article_id. Query errors are logged and read as
     * false, so the article would be fetched again.
     */
    private boolean articleExistsInDb(Uri groupUri, long articleId) throws HotdogedException {
        boolean result = false;
        Cursor cursor = null;
        try {
            Uri itemsUri = Uri.withAppendedPath(groupUri, "items");
            cursor = getContentResolver().query(itemsUri, null, "article_id = ?", new String[]{String.valueOf(articleId)}, null);
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occured while checking article existance: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads every line, so the reader is drained even past the limit, but keeps only the first
     * MAX_LINES_TO_FETCH. Only base64 and quoted-printable bodies are decoded; other encodings are
     * returned as read.
     */
    private String getArticleBody(String contentCodePage, String transferEncoding, BufferedReader br) throws IOException, HotdogedException {
        String s = null;
        String article = "";
        int linesCount = 0;
        while ((s = br.readLine()) != null) {
            linesCount++;
            if (linesCount <= MAX_LINES_TO_FETCH) {
                article += s + "\n";
            } else if (linesCount == MAX_LINES_TO_FETCH + 1) {
                Log.e(TAG, "Article will be truncated");
            }
            // Checked per line, so a long body can be abandoned mid-read; null tells fetchGroup to
            // insert nothing.
            if (isNeedsStop()) {
                Log.d(TAG, "Stop requested.");
                return null;
            }
        }
        if (linesCount > MAX_LINES_TO_FETCH) {
            article = "[This article was truncated by HotdogEd because it's body has more than " + MAX_LINES_TO_FETCH + " lines of text]\n" + article;
        } else {
            if (transferEncoding != null && !transferEncoding.equalsIgnoreCase("text/plain")) {
                if (transferEncoding.equalsIgnoreCase("base64")) {
                    article = b64DecodeOnlyBody(article, contentCodePage);
                } else if (transferEncoding.equalsIgnoreCase("quoted-printable")) {
                    article = QPDecodeOnlyBody(article, contentCodePage);
                }
            }
        }
        return article;
    }

    /**
     * Header lines up to the first empty line are kept as they are; the empty line is skipped and
     * put back between the headers and the decoded body. If decoding fails, the body stays
     * encoded. Trailing empty lines are dropped by split.
     */
    private String b64DecodeOnlyBody(String article, String codePage) {
        if (article != null) {
            String[] articleLines = article.split("\\n");
            String headers = "";
            String body = "";
            int i = 0;
            for (; i < articleLines.length; i++) {
                if (articleLines[i].length() > 0) {
                    headers += articleLines[i] + "\n";
                } else {
                    break;
                }
            }
            i++;
            for (; i < articleLines.length; i++) {
                body += articleLines[i] + "\n";
            }
            try {
                body = MimeDecoder.decodeB64(body, codePage);
            } catch (MIMEException e) {
                Log.e(TAG, "Failed to decode BASE64: " + e.getMessage());
            }
            article = headers + "\n" + body;
        }
        return article;
    }

    /**
     * The same header and body split as b64DecodeOnlyBody, with quoted-printable decoding of the
     * body only.
     */
    private String QPDecodeOnlyBody(String article, String codePage) {
        if (article != null) {
            String[] articleLines = article.split("\\n");
            String headers = "";
            String body = "";
            int i = 0;
            for (; i < articleLines.length; i++) {
                if (articleLines[i].length() > 0) {
                    headers += articleLines[i] + "\n";
                } else {
                    break;
                }
            }
            i++;
            for (; i < articleLines.length; i++) {
                body += articleLines[i] + "\n";
            }
            try {
                body = MimeDecoder.decodeQP(body, codePage);
            } catch (MIMEException e) {
                Log.e(TAG, "Failed to decode QP: " + e.getMessage());
            }
            article = headers + "\n" + body;
        }
        return article;
    }

    /**
     * Fills headers with one entry per header name; a repeated name keeps its last value. A line
     * without ": ", or one that starts with a space or tab (a folded header, colon or not), is
     * appended to the previous header after dropping one leading space. A
     * continuation before any header, or for a header not yet stored, throws.
     */
    private void parseNNTPArticleHeaders(String codePage, BufferedReader br, HashMap<String, String> headers) throws HotdogedException, IOException {
        if (br == null) {
            throw new HotdogedException("Error fetching article headers.");
        }
        String headerName = null;
        String headerVal = null;
        String storedVal = null;
        String s = null;
        while ((s = br.readLine()) != null) {
            // The limit of 2 keeps colons inside the value: "Subject: Re: hi" splits into
            // "Subject" and "Re: hi".
            String[] kvp = s.split(": *", 2);
            if (kvp.length != 2 || s.startsWith(" ") || s.startsWith("\t")) {
                //multiline header continuation
                storedVal = headers.get(headerName);
                if (storedVal != null) {
                    // Example: "Subject: part one" followed by "  two" stores "part one two",
                    // since only one of the two leading spaces is dropped.
                    headerVal = storedVal + s.replaceFirst("^ ", "");
                } else {
                    throw new HotdogedException("Wrong article header: '" + s + "' for header " + headerName);
                }
            } else {
                headerName = kvp[0];
                headerVal = kvp[1];
            }
            if (headerName != null) {
                headers.put(headerName, headerVal);
            } else {
                throw new HotdogedException("Wrong article header: '" + s + "'");
            }
        }
        // Second pass MIME-decodes every value. Replacing values of existing keys is not a
        // structural change, so iterating keySet while calling put does not throw; a value that
        // fails to decode stays raw.
        for (String hName : headers.keySet()) {
            String decodedHeader = null;
            try {
                decodedHeader = MimeDecoder.decode(headers.get(hName));
                headers.put(hName, decodedHeader);
            } catch (MIMEException e) {
                Log.e(TAG, "Failed to decode header: '" + decodedHeader + "': " + e.getMessage() + "\nHeaders: " + headers);
            }
        }
    }

    /**
     * Timeouts are set before connect so they apply to the connection attempt as well. The login
     * and password are looked up by server id. On failed authentication the client is disconnected
     * here and the exception carries the user name.
     */
    private void nntpConnectAndAuth(NNTPClient nntpClient, ServerEntry server) throws HotdogedException, SocketException, IOException {
        String ip = server.getServer_ip();
        boolean needs_auth = server.isServer_auth_enable();
        // SOCKET_TIMEOUT is in seconds: 120 gives 120000 ms, for connecting and for every read.
        nntpClient.setConnectTimeout(SOCKET_TIMEOUT * 1000);
        nntpClient.setDefaultTimeout(SOCKET_TIMEOUT * 1000);
        nntpClient.connect(ip);
        if (needs_auth) {
            String uname = ConfigureServerActivity.getLocalServerLogin(getApplicationContext(), String.valueOf(server.get_id()));
            String pwd = ConfigureServerActivity.getLocalServerPassword(getApplicationContext(), String.valueOf(server.get_id()));
            if (!nntpClient.authenticate(uname, pwd)) {
                Log.e(TAG, "nntp auth failed");
                nntpDisconnect(nntpClient);
                throw new HotdogedException(uname + " - auth failed");
            }
        }
        // Applied after connect, on the open socket.
        nntpClient.setKeepAlive(SOCKET_KEEPALIVE);
        Log.d(TAG, "NNTP connected");
    }

    // add article to messages database to group
    private Uri insertArticle(long articleId, Uri groupUri, HashMap<String, String> headers, String msg) throws HotdogedException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("article_id", articleId);
            cv.put("from_name", headers.get("From"));
            cv.put("to_name", headers.get("X-Comment-To"));
            cv.put("subject", headers.get("Subject"));
            cv.put("date", nntpDate2Date(headers.get("Date")).getTime() / 1000);
            cv.put("message_id", headers.get("Message-ID"));
            cv.put("in_reply_to", headers.get("In-Reply-To"));
            cv.put("ref", headers.get("References"));
            cv.put("article", msg);
            boolean isRead = isNewArticleRead(articleId);
            cv.put("read", isRead ? 1 : 0);
            cv.put("starred", 0);
            Uri result = getContentResolver().insert(Uri.withAppendedPath(groupUri, "items"), cv);
            Log.d(TAG, "Inserted article: " + headers.get("Message-ID") + " to group " + headers.get("Newsgroups"));
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error inserting article into DB: " + e.getMessage());
            throw new HotdogedException("Error inserting article into DB: " + e.getMessage());
        }
    }

    /**
     * Always false, so every fetched article is inserted unread.
     */
    private boolean isNewArticleRead(long articleId) {
        return false;
    }

    /**
     * Tries four patterns in turn: weekday and zone, zone only, neither, weekday only. Locale.US
     * lets English day and month names parse on any device locale, and the patterns without a zone
     * use the device's default time zone. The current time is used if all four fail.
     */
    private Date nntpDate2Date(String value) throws HotdogedException {
        Date result = null;
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Calendar c = Calendar.getInstance();
        result = c.getTime();
        try {
            // parse(String) needs only a prefix to match, so trailing text such as a "(UTC)"
            // comment is ignored. A null value throws NullPointerException, which these handlers
            // do not catch; insertArticle wraps it.
            result = df.parse(value);
        } catch (ParseException e) {
            df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.US);
            try {
                result = df.parse(value);
            } catch (ParseException e1) {
                df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
                try {
                    result = df.parse(value);
                } catch (ParseException e2) {
                    df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    try {
                        result = df.parse(value);
                    } catch (ParseException e3) {
                        Log.e(TAG, "Failed to parse date: " + value);
                        result = Calendar.getInstance().getTime();
                    }
                }
            }
        }
        return result;
    }


    public synchronized void setSyncing(boolean isSyncing) {
        this.isSyncing = isSyncing;
    }


    /**
     * Returning null means the service cannot be bound and is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so the
     * stop intent always points at this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        service = this;
        Intent intent = new Intent("com.jalrotec.hotdoged.nntp.ContentFetchService", null, service, ContentFetchService.class);
        intent.putExtra("synctype", 4);
        pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }


    /**
     * Four cases: running with type 4 raises the stop flag; running with any other type is
     * dropped; idle with type 4 stops the service; idle with any other type starts a sync.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        Log.d(TAG, "onStartCommand(): " + intent + ", " + flags + ", " + startId);
        syncType = intent.getIntExtra("synctype", -1);
        object = intent.getStringExtra("uri");
        if (isSyncing()) {
            if (syncType == 4) {
                Log.d(TAG, "Stopping requested.");
                setNeedsStop(true);
            } else {
                Log.d(TAG, "Synchronization already active. Exiting.");
                // stopSelf(int) stops the service only when 1 is the most recent start id, so a
                // running sync normally carries on.
                stopSelf(NOTIF_ID);
            }
        } else {
            if (syncType == 4) {
                Log.d(TAG, "Stopping requested.");
                // Stops this service directly, because no sync is active.
                stopService(intent);
            } else {
                setSyncing(true);
                // Read only for the sync it starts; a request during that sync leaves it alone.
                purgePeriod = intent.getIntExtra("purgeperiod", -1);
                notification = new Notification(android.R.drawable.ic_popup_sync, "Hotdoged is synchronizing", System.currentTimeMillis());
                notification.setLatestEventInfo(service, "Synchronizing Hotdoged", "Please, wait for a while", pendingIntent);
                startForeground(NOTIF_ID, notification);
                Log.d(TAG, "Service started: [" + syncType + "] " + object);
                // The task gets its own copies of the type, URI and start id, so later start
                // intents do not change its work; purgePeriod, notification and intent are still
                // read from this service.
                SyncTask syncTask = new SyncTask(this, syncType, object, startId);
                executorService.execute(syncTask);
                // A restart after the process was killed gets this intent again, never null.
                return START_REDELIVER_INTENT;
            }
        }
        return START_REDELIVER_INTENT;
    }

    public synchronized boolean isNeedsStop() {
        return needsStop;
    }

    public synchronized void setNeedsStop(boolean needsStop) {
        this.needsStop = needsStop;
    }


    /**
     * Runs on the executor's thread and does all network and provider work for one request.
     */
    private class SyncTask implements Runnable {

        private final Context context;
        private final int syncType;
        private final String object;
        private final int startId;

        public SyncTask(Context context, int syncType, String object, int startId) {
            this.context = context;
            this.syncType = syncType;
            this.object = object;
            this.startId = startId;
        }

        /**
         * After the fetch, and even when it fails, adds the inserted count to the stored
         * new-message count, capped by the group's unread count. Example: stored 5, inserted 10,
         * unread 12 gives 15, capped to 12.
         */
        private void runSyncGroup(NNTPClient nntpClient, ServerEntry server, String object) throws HotdogedException {
            Log.d(TAG, "Fetching group: " + object);
            Uri groupUri = Uri.parse(object);
            GroupEntry group = new GroupEntry(service, groupUri);
            int newMessages = 0;
            try {
                newMessages = fetchGroup(nntpClient, server, group, purgePeriod);
            } catch (HotdogedException e) {
                Log.e(TAG, e.getMessage());
                throw new HotdogedException(e.getMessage());
            } finally {
                // Re-read because the purge and the inserts have changed the unread count.
                group = new GroupEntry(service, groupUri);
                newMessages = Utils.getNewMsgs(context, groupUri) + newMessages;
                if (newMessages > group.getUnread()) {
                    newMessages = group.getUnread();
                }
                Utils.setNewMsgs(context, groupUri, newMessages, false);
            }
        }

        /**
         * Returns without connecting when the server has no groups or is inactive. One connection
         * serves sending and every group; sendUnsent leaves it open, and finally closes it
         * together with the cursor.
         */
        private void runSyncServer(String object) throws HotdogedException {
            Log.d(TAG, "Fetching server: " + object);
            notification.setLatestEventInfo(service, "Fetching server", "Please, wait for a while", pendingIntent);
            startForeground(NOTIF_ID, notification);
            Uri serverUri = Uri.parse(object);
            Uri groupsUri = Uri.withAppendedPath(serverUri, "groups");
            Cursor cursor = getContentResolver().query(groupsUri, null, null, null, "grouptype_id desc");
            NNTPClient nntpClient = null;
            if (cursor.moveToFirst()) {
                ServerEntry server = new ServerEntry(context, serverUri);
                if (!server.isServer_active()) {
                    cursor.close();
                    return;
                }
                String preferredServerCp = server.getServer_codepage();
                try {
                    nntpClient = new NNTPClient(preferredServerCp);
                    nntpConnectAndAuth(nntpClient, server);
                    // Sending comes first, so a send failure throws before any group is fetched.
                    sendUnsent(nntpClient, serverUri);
                    do {
                        int groupId = cursor.getInt(cursor.getColumnIndex("_id"));
                        runSyncGroup(nntpClient, server, Uri.withAppendedPath(groupsUri, String.valueOf(groupId)).toString());
                        if (isNeedsStop()) {
                            Log.d(TAG, "Stop requested.");
                            // The return still runs finally, but last_sync is left as it was, so a
                            // stopped server remains due.
                            return;
                        }
                    } while (cursor.moveToNext());
                    // Seconds; HDAlarm counts the next due time from it.
                    ContentValues cv = new ContentValues();
                    cv.put("last_sync", Calendar.getInstance().getTimeInMillis() / 1000);
                    getContentResolver().update(serverUri, cv, null, null);
                } catch (SocketException se) {
                    Log.e(TAG, se.getMessage());
                    throw new HotdogedException("Net: " + se.getMessage());
                } catch (IOException ioe) {
                    Log.e(TAG, ioe.getMessage());
                    throw new HotdogedException("I/O: " + ioe.getMessage());
                } finally {
                    nntpDisconnect(nntpClient);
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        /**
         * Syncs each server of the category in cursor order. A stop takes effect after the current
         * server, and an exception from one server skips the rest. An empty category stops the
         * service straight away.
         */
        private void runSyncCategory(String object) throws HotdogedException {
            Log.d(TAG, "Fetching category: " + object);
            Uri categoryUri = Uri.parse(object);
            Uri serverUri = Uri.withAppendedPath(categoryUri, "servers");
            notification.setLatestEventInfo(service, "Fetching category " + categoryUri.toString(), "Please, wait for a while", pendingIntent);
            startForeground(NOTIF_ID, notification);
            Cursor cursor = getContentResolver().query(serverUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    int serverId = cursor.getInt(cursor.getColumnIndex("_id"));
                    runSyncServer(Uri.withAppendedPath(serverUri, String.valueOf(serverId)).toString());
                    if (isNeedsStop()) {
                        Log.d(TAG, "Stop requested.");
                        break;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
                stopService(intent);
            }
        }

        /**
         * Scheduled sync: the category's servers that HDAlarm counts as due, each by runSyncServer.
         */
        private void runSyncDue() throws HotdogedException {
            Uri serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + CATEGORY_NAME + "/servers");
            // t is the next due time in seconds, with schedule_time in minutes. Example: last_sync
            // 1000 and schedule_time 30 give 2800. Sorting by t runs the server that became due
            // first first.
            Cursor cursor = getContentResolver().query(serversUri, new String[]{"_id", "last_sync + schedule_time * 60 as t"},
                    HDAlarm.dueSelection(Calendar.getInstance().getTimeInMillis() / 1000), null, "t");
            try {
                // The stop flag is checked only after moveToNext, before each server is started.
                while (cursor.moveToNext() && !isNeedsStop()) {
                    runSyncServer(Uri.withAppendedPath(serversUri, cursor.getString(0)).toString());
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * The partial wake lock keeps the CPU running while the screen is off and is released in
         * finally on every path. Every handled type notifies observers of updated content; an
         * unknown type only logs.
         */
        @Override
        public void run() {
            Log.d(TAG, "Running with startid = " + startId);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            try {
                wakeLock.acquire();
                Log.d(TAG, "WakeLock acquired");
                switch (syncType) {
                    case 1:
                        runSyncGroup(null, null, object);
                        Utils.notifyContentUpdated(context, CATEGORY_NAME, null, null, -1);
                        break;
                    case 2:
                        runSyncServer(object);
                        Utils.notifyContentUpdated(context, CATEGORY_NAME, null, null, -1);
                        break;
                    case 3:
                        runSyncCategory(object);
                        Utils.notifyContentUpdated(context, CATEGORY_NAME, null, null, -1);
                        break;
                    case 5:
                        sendUnsent(null, Uri.parse(object));
                        Utils.notifyContentUpdated(context, CATEGORY_NAME, null, null, -1);
                        break;
                    case 6:
                        runSyncDue();
                        Utils.notifyContentUpdated(context, CATEGORY_NAME, null, null, -1);
                        break;
                    default:
                        Log.d(TAG, "Unknown synchronization type: " + syncType);
                }
                // Removes the progress notification once the run has succeeded.
                stopForeground(true);
            } catch (HotdogedException e) {
                // An equivalent stop intent; tapping it after setSyncing(false) takes
                // onStartCommand's idle branch and stops the service.
                Intent intent = new Intent("com.jalrotec.hotdoged.nntp.ContentFetchService", null, service, ContentFetchService.class);
                intent.putExtra("synctype", 4);
                PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.icon = android.R.drawable.stat_notify_error;
                // Auto-cancel makes a tap dismiss the error notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                notification.setLatestEventInfo(service, e.getMessage(), "Tap to close", pendingIntent);
                startForeground(NOTIF_ID, notification);
                // Leaves the foreground state but keeps the error notification visible; the
                // service itself is not stopped on this path.
                stopForeground(false);
                setSyncing(false);
                return;
            } finally {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            }
            // Uses the most recent start intent; stopService ends the service whatever start ids
            // are pending.
            stopService(intent);
        }
    }

    /**
     * Does nothing for a null or unconnected client and ignores IOException on disconnect, so it
     * can run in finally blocks without hiding the exception that got there.
     */
    private void nntpDisconnect(NNTPClient nntpClient) {
        if (nntpClient != null && nntpClient.isConnected()) {
            try {
                nntpClient.disconnect();
            } catch (IOException e) {
            }
            Log.d(TAG, "NNTP disconnected");
        }
    }
}
