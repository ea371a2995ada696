/*
 * Maps content URIs under com.jalrotec.hotdoged.provider to SQLite tables, subselects and
 * per-category views, and turns the path segments into WHERE conditions. A static UriMatcher gives
 * each path pattern an integer code. query, insert, update, delete and getType switch on that code
 * to pick a table, then add id, server, group or category conditions to the caller's selection
 * through appendSelection. Item queries on a group URI go through getVirtualGroupSelection, which
 * turns a group of type 10 into the SQL of its message filter and caches that text in a static map
 * keyed by server and group. Every write notifies observers and empties that map, and delete and
 * some updates also clear the GroupEntry and ItemEntry caches.
 */
package com.jalrotec.hotdoged.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ItemEntry;
import com.jalrotec.hotdoged.msg.Filter.FilterSubstitutor;
import com.jalrotec.hotdoged.msg.Filter.MessageFilter;
import com.jalrotec.hotdoged.msg.Filter.SimpleFilterDataPresenter;

import java.util.HashMap;

/**
 * Content provider for the authority com.jalrotec.hotdoged.provider, covering categories, servers,
 * groups, items, filters, the address book, scores and templates. Item tables are kept per
 * category and named "items_" plus the category name. Group listings read a per-category view
 * named "v_group_" plus the category name.
 */
public class DBDataProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher and switched on in every CRUD method. The codes are all
     * distinct, and that is all that matters about their values. The STRAIGHT variants address a
     * row by its own id alone, while the plain ID variants also carry server or group ids in the
     * path.
     */
    private static final int URI_SERVERS = 3;
    private static final int URI_SERVERS_ID = 5;
    private static final int URI_TEMPLATES_ID = 10;
    private static final int URI_CATEGORIES = 0;
    private static final int URI_GROUPS = 6;
    private static final int URI_GROUPS_ID = 7;
    private static final int URI_GROUPSNOAUX = 11;
    private static final int URI_ITEMS = 8;
    private static final int URI_ITEMS_ID = 9;
    private static final int URI_ADDRESSES = 18;
    private static final int URI_ADDRESSES_ID = 19;
    private static final int URI_FILTERS = 12;
    private static final int URI_FILTERS_ID = 13;
    private static final int URI_FILTERS_FULL = 28;
    private static final int URI_SERVERS_ALL = 17;
    private static final int URI_ITEMS_ALL = 22;
    private static final int URI_ADDRESSES_ALL = 21;
    private static final int URI_FILTERS_ALL = 25;
    private static final int URI_NOTIFICATIONS = 16;
    private static final int URI_CATEGORIES_ID = 1;
    private static final int URI_CATEGORIES_NAME = 2;
    private static final int URI_ITEMS_STRAIGHT_ID = 14;
    private static final int URI_SERVERITEMS = 15;
    private static final int URI_GROUPS_STRAIGHT_ID = 23;
    private static final int URI_SCORES = 26;
    private static final int URI_SCORES_ID = 27;
    private static final int URI_ADDRESSES_STRAIGHT_ID = 20;
    private static final int URI_FILTERS_STRAIGHT_ID = 24;
    private static final int URI_TREEITEMS = 29;

    /**
     * MIME types returned by getType. The dir prefix marks a collection URI and the item prefix
     * marks a single-row URI.
     */
    private static final String URI_SCORES_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.scores";
    private static final String URI_SCORES_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.scores";
    private static final String URI_ADDRESSES_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.addresses";
    private static final String URI_ADDRESSES_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.addresses";
    private static final String URI_NOTIFICATIONS_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.notifications";
    private static final String URI_CATEGORIES_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.categories";
    private static final String URI_CATEGORIES_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.categories";
    private static final String URI_SERVERS_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.servers";
    private static final String URI_SERVERS_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.servers";
    private static final String URI_TEMPLATES_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.templates";
    private static final String URI_GROUPS_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.groups";
    private static final String URI_GROUPS_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.groups";
    private static final String URI_FILTERS_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.filters";
    private static final String URI_FILTERS_FULL_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.filters_full";
    private static final String URI_TREEITEMS_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.treeitems";
    private static final String URI_ITEMS_TYPE = "vnd.android.cursor.dir/vnd.com.pushkin.hotdoged.provider.items";
    private static final String URI_FILTERS_FULL_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.filters_full";
    private static final String URI_ITEMS_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.items";
    private static final String URI_FILTERS_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pushkin.hotdoged.provider.filters";
    private static final String TAG = "DBDataProvider()";
    /**
     * Static, yet assigned in the constructor, so each new provider instance replaces it with a
     * matcher built from the same patterns.
     */
    private static UriMatcher uriMatcher;
    /**
     * Caches the SQL selection built for each virtual group, keyed by server id times 100000 plus
     * group id. It is static, so every instance shares it. Reads, writes and clearing all
     * synchronize on DBDataProvider.class.
     */
    private static final HashMap<Long, String> selectionsMap = new HashMap<Long, String>();

    public DBDataProvider() {
        // UriMatcher to select type of query
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "notifications", URI_NOTIFICATIONS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "servers", URI_SERVERS_ALL);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "servers/#", URI_SERVERS_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "templates/#", URI_TEMPLATES_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "Categories", URI_CATEGORIES);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "addresses", URI_ADDRESSES_ALL);
        // Top-level literal paths such as groups/#, filters/# and addresses/# address a row by id
        // without naming a category or server.
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "groups/#", URI_GROUPS_STRAIGHT_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "Categories/#", URI_CATEGORIES_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "Categories/*", URI_CATEGORIES_NAME);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "addresses/#", URI_ADDRESSES_STRAIGHT_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "filters/#", URI_FILTERS_STRAIGHT_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "filters", URI_FILTERS_ALL);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "filters_full", URI_FILTERS_FULL);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "scores/#", URI_SCORES_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "scores", URI_SCORES);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers", URI_SERVERS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#", URI_SERVERS_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/items", URI_ITEMS_ALL);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/items/#", URI_ITEMS_STRAIGHT_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/addresses", URI_ADDRESSES);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/addresses/#", URI_ADDRESSES_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups", URI_GROUPS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/items", URI_SERVERITEMS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/treeitems", URI_TREEITEMS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groupsnoaux", URI_GROUPSNOAUX);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups/#", URI_GROUPS_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups/#/items", URI_ITEMS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups/#/filters", URI_FILTERS);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups/#/items/#", URI_ITEMS_ID);
        uriMatcher.addURI("com.jalrotec.hotdoged.provider", "*/servers/#/groups/#/filters/#", URI_FILTERS_ID);
    }

    /**
     * Reassigned at the start of each database step, so it holds whatever handle the latest call
     * obtained from dbHelper.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Replaces placeholders in a virtual group's filter SQL with values tied to the server URI. It
     * is used only by getVirtualGroupSelection.
     */
    private FilterSubstitutor filterSubstitutor;

    @Override
    public boolean onCreate() {
        // Only the helper and the substitutor are built here. Each CRUD method asks dbHelper for a
        // database handle when it runs.
        dbHelper = new DBHelper(getContext(), DBHelper.DB_VERSION);
        filterSubstitutor = new FilterSubstitutor(getContext());
        return true;
    }

    /** Closes the database; the next call reopens it (BackupNowService.restoreIfRequested). */
    @Override
    public void shutdown() {
        dbHelper.close();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        // The match code fixes both the table and the extra conditions. An unknown URI throws
        // before any database handle is requested.
        int match = uriMatcher.match(uri);
        switch (match) {
            case URI_FILTERS:
                table = "filters";
                // Segment 4 is the group id. parseInt throws NumberFormatException if the digits
                // exceed the int range.
                int group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                selection = appendSelection(selection, "group_id = " + group_id);
                Log.d(TAG, "DELETE selection: " + selection);
                break;
            case URI_FILTERS_STRAIGHT_ID:
                table = "filters";
                String rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_SERVERS_ID:
                table = "servers";
                String serv_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + serv_id);
                break;
            case URI_GROUPS_ID:
            // The server-scoped and straight group routes both delete by the last segment only,
            // and the server id in the path is not checked.
            case URI_GROUPS_STRAIGHT_ID:
                table = "groups";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ITEMS:
                String category_name = uri.getPathSegments().get(0);
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                table = categoryTable("items_", category_name);
                selection = appendSelection(selection, "group_id = " + group_id);
                Log.d(TAG, "DELETE selection: " + selection);
                break;
            case URI_ITEMS_ID:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                rec_id = uri.getLastPathSegment();
                // Both conditions apply, so a row whose id matches but which belongs to another
                // group is left alone. For example, group 4 and item 9 give "group_id = 4" and
                // then "(group_id = 4) AND _id = 9".
                selection = appendSelection(selection, "group_id = " + group_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ITEMS_STRAIGHT_ID:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ADDRESSES:
                table = "address_book";
                category_name = uri.getPathSegments().get(0);
                // Resolves the name through a nested query on this provider. An unknown category
                // yields -1 and is rejected before the delete runs.
                long catId = getCategoryIdByName(category_name);
                if (catId < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                selection = appendSelection(selection, "category_id = " + catId);
                break;
            case URI_ADDRESSES_STRAIGHT_ID:
                table = "address_book";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ADDRESSES_ID:
                table = "address_book";
                category_name = uri.getPathSegments().get(0);
                catId = getCategoryIdByName(category_name);
                if (catId < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "category_id = " + catId);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_SCORES_ID:
                table = "scores";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            // Only the caller's selection restricts this delete. SQLiteDatabase.delete with a null
            // whereClause removes every row in the table.
            case URI_SCORES:
                table = "scores";
                Log.d(TAG, "DELETE selection: " + selection);
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // The handle is taken only after the switch, once the URI is known to be valid.
        db = dbHelper.getWritableDatabase();
        int cnt = db.delete(table, selection, selectionArgs);
        // Observers are notified on the URI as given, and the entry caches and the cached
        // virtual-group selections are dropped for every delete, whatever table was hit.
        getContext().getContentResolver().notifyChange(uri, null);
        GroupEntry.clearCache();
        ItemEntry.clearCache();
        clearCache();
        return cnt;
    }

    @Override
    public String getType(Uri uri) {
        // Starts as null and has no default branch, so an unmatched URI returns null instead of
        // throwing.
        String type = null;
        int match = uriMatcher.match(uri);
        switch (match) {
            case URI_NOTIFICATIONS:
                type = URI_NOTIFICATIONS_TYPE;
                break;
            case URI_CATEGORIES:
                type = URI_CATEGORIES_TYPE;
                break;
            case URI_CATEGORIES_ID:
                type = URI_CATEGORIES_ITEM_TYPE;
                break;
            case URI_CATEGORIES_NAME:
                type = URI_CATEGORIES_ITEM_TYPE;
                break;
            case URI_SERVERS:
            case URI_SERVERS_ALL:
                type = URI_SERVERS_TYPE;
                break;
            case URI_SERVERS_ID:
                type = URI_SERVERS_ITEM_TYPE;
                break;
            case URI_GROUPS:
            case URI_GROUPSNOAUX:
                type = URI_GROUPS_TYPE;
                break;
            case URI_GROUPS_ID:
            case URI_GROUPS_STRAIGHT_ID:
                type = URI_GROUPS_ITEM_TYPE;
                break;
            case URI_FILTERS_FULL:
                type = URI_FILTERS_FULL_TYPE;
                break;
            case URI_ITEMS:
            case URI_ITEMS_ALL:
                type = URI_ITEMS_TYPE;
                break;
            case URI_ITEMS_ID:
            case URI_ITEMS_STRAIGHT_ID:
            case URI_SERVERITEMS:
                type = URI_ITEMS_ITEM_TYPE;
                break;
            case URI_TEMPLATES_ID:
                type = URI_TEMPLATES_ITEM_TYPE;
                break;
            case URI_ADDRESSES:
            case URI_ADDRESSES_ALL:
                type = URI_ADDRESSES_TYPE;
                break;
            case URI_ADDRESSES_ID:
            case URI_ADDRESSES_STRAIGHT_ID:
                type = URI_ADDRESSES_ITEM_TYPE;
                break;
            case URI_FILTERS_ALL:
            case URI_FILTERS:
                type = URI_FILTERS_TYPE;
                break;
            case URI_FILTERS_ID:
            case URI_FILTERS_STRAIGHT_ID:
                type = URI_FILTERS_ITEM_TYPE;
                break;
            case URI_SCORES:
                type = URI_SCORES_TYPE;
                break;
            case URI_SCORES_ID:
                type = URI_SCORES_ITEM_TYPE;
                break;
            case URI_TREEITEMS:
                type = URI_TREEITEMS_ITEM_TYPE;
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        String table = null;
        Uri resUri = null;
        // Unlike the other methods, insert opens the writable database before the URI is checked.
        db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case URI_CATEGORIES:
                table = "Categories";
                resUri = Uri.parse("content://com.jalrotec.hotdoged.provider/Categories");
                break;
            case URI_GROUPS:
                table = "groups";
                // Segment 2 is the server id. The value put into cv overrides any server_id the
                // caller supplied.
                int server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                String category_name = uri.getPathSegments().get(0);
                cv.put("server_id", server_id);
                // A new group always starts with purge_read 0, whatever the caller passed.
                cv.put("purge_read", 0);
                resUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category_name + "/servers/" + server_id
                        + "/groups");
                break;
            case URI_SERVERS:
                table = "servers";
                category_name = uri.getPathSegments().get(0);
                long category_id = getCategoryIdByName(category_name);
                if (category_id < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                cv.put("category_id", category_id);
                // Servers are created with template_id 0 and with the category id resolved from
                // the path segment, both overriding caller values.
                cv.put("template_id", 0);
                resUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category_name + "/servers");
                break;
            case URI_FILTERS:
                int group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                table = "filters";
                // For filters, scores and items the returned URI is the request URI with the new
                // row id appended.
                resUri = uri;
                cv.put("group_id", group_id);
                break;
            case URI_ADDRESSES:
                table = "address_book";
                category_name = uri.getPathSegments().get(0);
                category_id = getCategoryIdByName(category_name);
                if (category_id < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                cv.put("category_id", category_id);
                resUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category_name + "/addresses");
                break;
            case URI_ADDRESSES_ALL:
                table = "address_book";
                resUri = Uri.parse("content://com.jalrotec.hotdoged.provider/addresses");
                break;
            case URI_ITEMS:
                category_name = uri.getPathSegments().get(0);
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                table = categoryTable("items_", category_name);
                resUri = uri;
                cv.put("group_id", group_id);
                break;
            case URI_FILTERS_ALL:
                resUri = uri;
                table = "filters";
                break;
            case URI_SCORES:
                resUri = uri;
                table = "scores";
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. The value is
        // appended as it is, in either case.
        long rowID = db.insert(table, null, cv);
        resUri = ContentUris.withAppendedId(resUri, rowID);
        getContext().getContentResolver().notifyChange(resUri, null);
        // Only the virtual-group selection cache is emptied here, while delete also clears the
        // GroupEntry and ItemEntry caches.
        clearCache();
        return resUri;
    }

    /**
     * Looks up a category's _id by name through this provider's own query method, returning -1
     * when no row matches. Callers treat a negative result as an unknown category and throw
     * IllegalArgumentException.
     */
    private long getCategoryIdByName(String category_name) {
        long id = -1;
        Uri catUri = Uri.parse("content://com.jalrotec.hotdoged.provider/Categories/" + category_name);
        // The URI matches URI_CATEGORIES_NAME, which adds an escaped name condition of its own.
        // Combined with "name = ?" the final WHERE tests the name twice, for example "(name = ?)
        // AND name = 'news'".
        Cursor crs = query(catUri, null, "name = ?", new String[]{category_name}, null);
        if (crs.moveToFirst()) {
            id = crs.getLong(crs.getColumnIndex("_id"));
        }
        crs.close();
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = null;
        int match = uriMatcher.match(uri);
        switch (match) {
            case URI_CATEGORIES:
                table = "Categories";
                break;
            case URI_NOTIFICATIONS:
                // A parenthesized subselect serves as the table. SQLiteDatabase.query places the
                // table string after FROM, so these routes return joined rows with aliased
                // columns. Only groups whose grouptype_id is 1, 10 or 20 are listed.
                table = "(select c._id as category_id, c.name as category_name, s._id as server_id,"
                        + " s.server_name as server_name, g._id as group_id, g.name as group_name,"
                        + " g.notify as notification from categories c"
                        + " left join servers s on s.category_id=c._id"
                        + " left join groups g on g.server_id=s._id"
                        + " where g.grouptype_id in (1, 10, 20))";
                break;
            case URI_SERVERS_ALL:
                // The left join with "s._id is not null" keeps only categories that have servers,
                // and gives one row per server with the category id and name added.
                table = "(select c._id as category_id, c.name as category_name, s.* from categories c"
                        + " left join servers s on s.category_id=c._id"
                        + " where s._id is not null)";
                break;
            case URI_SERVERS:
                table = "servers";
                String category_name = uri.getPathSegments().get(0);
                // The category name is escaped with sqlEscapeString and resolved by a subselect,
                // so no separate lookup query is needed.
                selection = appendSelection(selection, "category_id = (select _id from Categories where name="
                        + DatabaseUtils.sqlEscapeString(category_name) + ")");
                break;
            case URI_SERVERS_ID:
                table = "servers";
                String serv_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + serv_id);
                break;
            case URI_GROUPS:
                category_name = uri.getPathSegments().get(0);
                // Group listings read the per-category view instead of the groups table.
                // URI_GROUPSNOAUX reads the bare groups table.
                table = categoryTable("v_group_", category_name);
                int server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                selection = appendSelection(selection, "server_id = " + server_id);
                // A caller-supplied order is kept. Only a null order gets the default sort by
                // group type, then by name.
                if (sortOrder == null) {
                    sortOrder = "grouptype_id, name";
                }
                break;
            case URI_GROUPSNOAUX:
                table = "groups";
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                selection = appendSelection(selection, "server_id = " + server_id);
                if (sortOrder == null) {
                    sortOrder = "grouptype_id, name";
                }
                Log.d(TAG, "Selection for URI_GROUPSNOAUX: " + selection);
                Log.d(TAG, "Uri for URI_GROUPSNOAUX: " + uri.toString());
                break;
            case URI_ITEMS:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                int group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                // Unlike update and delete, which filter items by group_id only, a query may
                // replace the group condition with the group's filter SQL.
                selection = getVirtualGroupSelection(selection, category_name, server_id, group_id);
                break;
            case URI_ITEMS_ALL:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                // Every item of the category is returned, limited only by the caller's selection.
                break;
            case URI_FILTERS_ALL:
                table = "filters";
                break;
            case URI_FILTERS_FULL:
                table = "v_filters_full";
                break;
            case URI_ITEMS_STRAIGHT_ID:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                String rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ITEMS_ID:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                rec_id = uri.getLastPathSegment();
                selection = getVirtualGroupSelection(selection, category_name, server_id, group_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_CATEGORIES_ID:
                table = "Categories";
                String categ_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + categ_id);
                break;
            case URI_CATEGORIES_NAME:
                table = "Categories";
                category_name = uri.getLastPathSegment();
                // The name is escaped with sqlEscapeString because it is text, while the numeric
                // ids elsewhere come from # segments and are added unquoted.
                selection = appendSelection(selection, "name = " + DatabaseUtils.sqlEscapeString(category_name));
                break;
            case URI_FILTERS:
                table = "filters";
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                selection = appendSelection(selection, "group_id = " + group_id);
                break;
            case URI_FILTERS_ID:
                table = "filters";
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "group_id = " + group_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_FILTERS_STRAIGHT_ID:
                table = "filters";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_GROUPS_STRAIGHT_ID:
                table = "groups";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_GROUPS_ID:
                category_name = uri.getPathSegments().get(0);
                // Reads the per-category view, requiring both the server id from segment 2 and the
                // group id from the last segment.
                table = categoryTable("v_group_", category_name);
                rec_id = uri.getLastPathSegment();
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                selection = appendSelection(selection, "server_id = " + server_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ADDRESSES:
                table = "address_book";
                category_name = uri.getPathSegments().get(0);
                // An unknown category throws before any query runs, while URI_ADDRESSES_ALL below
                // returns address rows across all categories.
                long category_id = getCategoryIdByName(category_name);
                if (category_id < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                selection = appendSelection(selection, "category_id = " + category_id);
                break;
            case URI_ADDRESSES_ALL:
                table = "address_book";
                break;
            case URI_ADDRESSES_ID:
                table = "address_book";
                category_name = uri.getPathSegments().get(0);
                category_id = getCategoryIdByName(category_name);
                if (category_id < 0) {
                    throw new IllegalArgumentException("Wrong category: " + category_name);
                }
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "category_id = " + category_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ADDRESSES_STRAIGHT_ID:
                table = "address_book";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_TEMPLATES_ID:
                table = "templates";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_SCORES:
                table = "scores";
                break;
            case URI_SCORES_ID:
                table = "scores";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_TREEITEMS:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                // The GROUP BY text is added to the selection string because SQLiteDatabase.query
                // places it right after WHERE. For example, a caller selection "read = 0" on
                // server 3 gives "(read = 0) AND group_id in (select _id from groups where
                // server_id = 3) group by (tree)". The result is one row per tree value among the
                // server's items.
                selection = appendSelection(selection, "group_id in (select _id from groups"
                        + " where server_id = " + server_id + ") group by (tree)");
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri + ", matcher = " + match);
        }
        // Queries use the readable handle. The returned cursor belongs to the caller, who must
        // close it.
        db = dbHelper.getReadableDatabase();
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Builds the item selection for one group. A non-virtual group gets "group_id = N". A group
     * whose grouptype_id is 10 gets its message filter's SQL plus a restriction to some of the
     * server's groups. The whole step runs under the class lock, so building the filter and
     * caching it happen as one step, and clearCache cannot interleave.
     */
    private String getVirtualGroupSelection(String selection, String category_name, int server_id, int group_id) {
        synchronized (DBDataProvider.class) {
            // cache key combines server and group ids
            Long key = server_id * 100000L + group_id;
            String filter = selectionsMap.get(key);
            // A cached string holds only the derived conditions. The caller's selection is still
            // combined with it on every call.
            if (filter != null) {
                selection = appendSelection(selection, filter);
            } else {
                Uri serverUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category_name + "/servers/" + server_id);
                Uri groupUri = Uri.withAppendedPath(serverUri, "groups/" + group_id);
                try {
                    GroupEntry group = new GroupEntry(getContext(), groupUri);
                    // if not virtual group - simply add group_id=?
                    if (group.getGrouptype_id() != 10) {
                        selection = appendSelection(selection, "group_id = " + group_id);
                    }
                    // if virtual group - get filter and...
                    else {
                        MessageFilter filtr = new MessageFilter(getContext(), groupUri, new SimpleFilterDataPresenter());
                        // The filter is converted to SQL and its placeholders are resolved against
                        // the server URI before use.
                        String sqlFilter = filterSubstitutor.substitute(filtr.toSql(), serverUri);
                        // ... get portion of selection
                        selection = appendSelection(selection, sqlFilter);
                        // ... restrict to the server's groups of the matching types
                        String partSelection = "group_id in (select _id from groups where server_id = " + server_id
                                + " and "
                                + (group.isInclude_special() ? "grouptype_id <> 10" : "grouptype_id = 20") + ")";
                        selection = appendSelection(selection, partSelection);
                        // The cached text is built from the filter and group parts alone, without
                        // the caller's selection, so later calls with different selections can
                        // reuse it.
                        filter = appendSelection(sqlFilter, partSelection);
                        Log.d(TAG, "Selection for group id " + group_id + ": " + filter);
                    }
                } catch (HotdogedException e) {
                    Log.e(TAG, "Failed to get group info for filter: " + e.getMessage());
                    e.printStackTrace(System.err);
                    selection = appendSelection(selection, "group_id = " + group_id);
                }
                // Only the virtual-group path leaves a non-null value. For other groups and for
                // failures, null is stored, and the next lookup finds null and builds the
                // selection again.
                selectionsMap.put(key, filter);
            }
            return selection;
        }
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        String table;
        // As in delete, the code picks the table and conditions. Only the item and group-by-id
        // routes also clear the entry caches before the write.
        int match = uriMatcher.match(uri);
        switch (match) {
            case URI_SERVERS_ID:
                table = "servers";
                String serv_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + serv_id);
                break;
            case URI_GROUPS:
                table = "groups";
                int server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                // Updates every group of the server that matches the caller's selection.
                selection = appendSelection(selection, "server_id = " + server_id);
                break;
            case URI_GROUPS_ID:
                table = "groups";
                String rec_id = uri.getLastPathSegment();
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                selection = appendSelection(selection, "server_id = " + server_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                // Group rows changed here may be held in GroupEntry's cache, so it is emptied
                // before the update runs.
                GroupEntry.clearCache();
                break;
            case URI_ITEMS_STRAIGHT_ID:
                String category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                ItemEntry.clearCache();
                break;
            case URI_ITEMS_ID:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                rec_id = uri.getLastPathSegment();
                int group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                selection = appendSelection(selection, "group_id = " + group_id);
                selection = appendSelection(selection, "_id = " + rec_id);
                ItemEntry.clearCache();
                break;
            case URI_ITEMS:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                group_id = Integer.parseInt(uri.getPathSegments().get(4), 10);
                selection = appendSelection(selection, "group_id = " + group_id);
                ItemEntry.clearCache();
                break;
            case URI_SERVERITEMS:
                category_name = uri.getPathSegments().get(0);
                table = categoryTable("items_", category_name);
                server_id = Integer.parseInt(uri.getPathSegments().get(2), 10);
                // Applies the update to items in every group of the server, for example to change
                // a flag across the whole server at once.
                selection = appendSelection(selection, "group_id in (select _id from groups"
                        + " where server_id = " + server_id + ")");
                ItemEntry.clearCache();
                break;
            case URI_CATEGORIES_ID:
                table = "Categories";
                String categ_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + categ_id);
                break;
            case URI_CATEGORIES_NAME:
                table = "Categories";
                category_name = uri.getLastPathSegment();
                selection = appendSelection(selection, "name = " + DatabaseUtils.sqlEscapeString(category_name));
                break;
            case URI_FILTERS_STRAIGHT_ID:
                table = "filters";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_ADDRESSES_STRAIGHT_ID:
                table = "address_book";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            case URI_SCORES_ID:
                table = "scores";
                rec_id = uri.getLastPathSegment();
                selection = appendSelection(selection, "_id = " + rec_id);
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        db = dbHelper.getWritableDatabase();
        int cnt = db.update(table, cv, selection, selectionArgs);
        // Observers are notified on the request URI, and cached virtual-group selections are
        // dropped after every update.
        getContext().getContentResolver().notifyChange(uri, null);
        clearCache();
        return cnt;
    }

    /**
     * Combines the caller's selection with an added condition. An empty added condition leaves the
     * selection unchanged, and an empty selection is replaced by the condition. For example, "read
     * = 0" plus "_id = 7" gives "(read = 0) AND _id = 7".
     */
    private String appendSelection(String selection, String substSel) {
        if (!TextUtils.isEmpty(substSel)) {
            if (TextUtils.isEmpty(selection)) {
                selection = substSel;
            } else {
                // The parentheses keep an OR inside the caller's selection from binding to the
                // added condition. For example, "a = 1 OR b = 2" becomes "(a = 1 OR b = 2) AND _id
                // = 7". The added condition itself is not wrapped, and this is what lets the
                // tree-items route append a GROUP BY.
                selection = "(" + selection + ") AND " + substSel;
            }
        }
        return selection;
    }

    /**
     * Builds a quoted SQLite identifier from the prefix and category name, doubling any embedded
     * double quote. For example, items_ and news give "items_news" in double quotes, and a name
     * containing a"b becomes items_a""b inside the quotes.
     */
    private static String categoryTable(String prefix, String category_name) {
        return "\"" + (prefix + category_name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Public and static, so other code can force virtual-group selections to be rebuilt. Each
     * write in this provider calls it, and entries are rebuilt on the next item query for that
     * group.
     */
    public static void clearCache() {
        synchronized (DBDataProvider.class) {
            selectionsMap.clear();
        }
    }
}
