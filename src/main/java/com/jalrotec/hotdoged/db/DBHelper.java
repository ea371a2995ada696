/*
 * Creates and migrates the app's SQLite database of categories, servers, groups, NNTP and FTN
 * messages, filters, scores, reply templates and an address book, on top of Android's
 * SQLiteOpenHelper. A new database is built in onCreate from two scripts, the schema and then the
 * seed rows, each cut into single statements by execSQLMany. An existing database is brought
 * forward in onUpgrade, which applies upgradeOneVersionUp once per version step in ascending
 * order. Some steps call the fill helpers, which walk the servers table and add per-server groups
 * or filter rows. onOpen turns on foreign key enforcement for each writable connection.
 */
package com.jalrotec.hotdoged.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalrotec.hotdoged.msg.Filter.FilterField;
import com.jalrotec.hotdoged.msg.Filter.FilterRelation;
import com.jalrotec.hotdoged.msg.Filter.FilterType;
import com.jalrotec.hotdoged.msg.Filter.FilterValueType;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper; changing it makes the helper open a different, empty
	 * database and run onCreate again.
	 */
	public static final String DBNAME = "hotdogdb";
	/**
	 * Equals the highest step handled in upgradeOneVersionUp (42). Raising it needs a matching
	 * case there and the same change folded into CREATE_TABLES_SQL, because a fresh install runs
	 * only onCreate.
	 */
	public static final int DB_VERSION = 42;
    /**
     * Plain compose template; the percent-delimited tokens are kept as literal text and stored in
     * the templates table as given.
     */
    private static final String DEFAULT_TEMPLATE = "Hello, %TO_NAME%.\n\n" + "%MESSAGE%\n\n" + "--\n"
            + "%SIGNATURE%";

    /**
     * Reply variant: the same greeting plus an extra line carrying %DATE% before the quoted
     * %MESSAGE%.
     */
    private static final String DEFAULT_TEMPLATE_R = "Hello, %TO_NAME%.\n" + "On %DATE% you wrote:\n\n"
            + "%MESSAGE%\n\n" + "--\n" + "%SIGNATURE%";

    /**
     * Forward variant: a header block naming the source group, original sender name and address,
     * date and subject, then the message after a *** separator.
     */
    private static final String DEFAULT_TEMPLATE_F = "Forwarding message from %GROUP%.\n"
            + "Originally by: %FROM_NAME%, %FROM_ADDR%\n" + "Original date: %DATE%\n" + "Subject: %SUBJECT%\n"
            + "***\n\n" + "%MESSAGE%\n\n" + "--\n" + "%SIGNATURE%";

    /**
     * Variant whose first line names the source %GROUP%, followed by the reply greeting and date
     * line. It is written to the template_aa column.
     */
    private static final String DEFAULT_TEMPLATE_AA = "Answering a message from %GROUP%.\n\n"
            + "Hello, %TO_NAME%.\n" + "On %DATE% you wrote:\n\n" + "%MESSAGE%\n\n" + "--\n" + "%SIGNATURE%";

	
	/**
	 * The caller chooses the version. SQLiteOpenHelper compares it with the version stored in the
	 * file and calls onCreate for a new database or onUpgrade when the stored one is lower.
	 */
	public DBHelper(Context context, int db_version) {
		super(context, DBNAME, null, db_version);
	}

	/**
	 * Runs only when the database file has no version yet. SQLiteOpenHelper wraps it in a
	 * transaction, so an exception here leaves no partly built schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are not ignored, so any failing statement aborts creation. Tables must exist
		// before the seed rows on the next line are inserted.
		execSQLMany(db, CREATE_TABLES_SQL, false);
		execSQLMany(db, CREATE_DATA_SQL, false);
		Log.d("DBHelper()", "database created");
	}

    /**
     * SQLiteDatabase.execSQL runs a single statement, so a script holding many statements is split
     * here and run one by one in order. With ignoreErrors false the first failure propagates to
     * the caller; with true each failure is printed and the rest still run.
     */
    private void execSQLMany(SQLiteDatabase db, String sqlStrings, Boolean ignoreErrors) {
        if (sqlStrings == null) {
            throw new IllegalArgumentException("DBHelper(): SQL cannot be null");
        }
        if (db == null) {
            throw new IllegalArgumentException("DBHelper(): db cannot be null");
        }
        // A statement ends only where a semicolon is directly followed by a newline. For example,
        // "drop index a;\ndrop index b;\n" yields "drop index a" and "drop index b"; split drops
        // the trailing empty piece. A semicolon followed by a space before the newline does not
        // split.
        String[] statements = sqlStrings.split(";\n");
        for (String s : statements) {
            // Pieces that are only whitespace, such as the blank "\n" between two statements in
            // the create script, are skipped. The semicolon removed by the split is put back after
            // trimming.
            if (s.trim().length() > 0) {
                s = s.trim()+";";
                Log.d("dbHelper()", "===\n" + s + "\n===");
                // Unboxing a Boolean; callers in this class always pass a literal true or false.
                if (ignoreErrors) {
                    try {
                        db.execSQL(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    db.execSQL(s);
                }
            }
        }
    }


	/**
	 * Each iteration applies the single step to version i+1. For example, stored version 39 with
	 * newVersion 42 runs steps 40, 41 and 42. Because the library runs this in one transaction, an
	 * exception from any step rolls back all of them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps must stay sequential. Later steps assume the tables, columns and rows that earlier
		// ones created; for example step 33 looks up the groups made in steps 8 and 28.
		for (int i=oldVersion; i<newVersion; i++) {
			upgradeOneVersionUp(db, i);
		}
        Log.d("onUpgrade", "DB version updated from " + oldVersion + " to " + newVersion);
	}
	
	
	/**
	 * Applies exactly one migration, keyed by the version being reached, not by oldVersion. Most
	 * cases are plain DDL; a few rewrite the template row or call a fill helper that adds
	 * per-server rows.
	 */
	private void upgradeOneVersionUp (SQLiteDatabase db, int oldVersion) {
		int newVersion = oldVersion + 1;
		ContentValues cv;
		
		// A new version needs a new case here with the same change mirrored in CREATE_TABLES_SQL
		// or CREATE_DATA_SQL.
		switch (newVersion) {
		// Renumbers the single template row from _id 0 to _id 1 and resets its text. If no row has
		// _id 0, the update matches nothing and nothing changes.
		case 2: {	
			cv = new ContentValues();
            cv.put("template", DEFAULT_TEMPLATE);
            cv.put("_id", 1);		
			db.update("templates", cv, "_id = ?", new String[]{"0"});	
			} break;
		
		// The new indexes and reply and forward columns come first; the update then fills both
		// columns on row 1, which step 2 produced.
		case 3: {
			db.execSQL("create index nntp_idx5 on items_nntp(group_id);");
			db.execSQL("create index nntp_idx6 on items_nntp(date);");
			db.execSQL("alter table templates add column template_r text;");
			db.execSQL("alter table templates add column template_f text;");
			cv = new ContentValues();
            cv.put("template_r", DEFAULT_TEMPLATE_R);
            cv.put("template_f", DEFAULT_TEMPLATE_F);
			db.update("templates", cv, "_id = ?", new String[]{"1"});	
			} break;		
			
		// Rewrites all three template texts on row 1, overwriting any edits stored there.
		case 4: {
			cv = new ContentValues();
            cv.put("template", DEFAULT_TEMPLATE);
            cv.put("template_r", DEFAULT_TEMPLATE_R);
            cv.put("template_f", DEFAULT_TEMPLATE_F);
			db.update("templates", cv, "_id = ?", new String[]{"1"});	
			} break;

		// Adds the purged column to groups; existing rows read it as NULL.
		case 5: {
		db.execSQL("alter table groups add column purged integer;");
		} break;
		
		// SQLite has no replace for a view, so both group views are dropped and rebuilt with a
		// total column. They join the new v_total views along with the earlier v_unread and
		// v_lastmsg views.
		case 6: {
		 db.execSQL("drop view v_group_nntp;");
		 db.execSQL("drop view v_group_ftn;");
         db.execSQL("create view v_total_nntp as select count(group_id) as total, group_id from items_nntp group by group_id;");
         db.execSQL("create view v_total_ftn as select count(group_id) as total, group_id from items_ftn group by group_id;");
         // Left joins keep groups that have no messages, with NULL unread, last_msg and total. The
         // category subquery limits the view to servers whose category is named nntp.
         db.execSQL("create view v_group_nntp as\n"
         		+ "select g.*, v_unread_nntp.unread as unread, v_lastmsg_nntp.last_msg as last_msg, v_total_nntp.total as total\n" +
         				"from groups g\n" +
         				"left join v_unread_nntp on (v_unread_nntp.group_id=g._id) \n" +
         				"left join v_lastmsg_nntp on (v_lastmsg_nntp.group_id=g._id)\n" +
         				"left join v_total_nntp on (v_total_nntp.group_id=g._id)\n" +
         				"where g.server_id in (select _id from servers where category_id=(select _id from Categories where name='nntp'));");

         db.execSQL("create view v_group_ftn as\n" +
         		"select g.*, v_unread_ftn.unread as unread, v_lastmsg_ftn.last_msg as last_msg, v_total_ftn.total as total\n" +
         		"from groups g \n" +
         		"left join v_unread_ftn on (v_unread_ftn.group_id=g._id)\n" +
         		"left join v_lastmsg_ftn on (v_lastmsg_ftn.group_id=g._id)\n" +
         		"left join v_total_ftn on (v_total_ftn.group_id=g._id)\n" +
         		"where g.server_id in (select _id from servers where category_id=(select _id from Categories where name='ftn'));");
		} break;
		

		// Speeds lookups of NNTP messages by recipient name.
		case 7: {
		db.execSQL("create index nntp_idx7 on items_nntp(to_name);");
		} break;

		// Table names are case-insensitive in SQLite, so filters and FILTERS are the same table.
		// Dropping it discards every existing filter row, so new rows are added just after.
		case 8: {
		db.execSQL("drop table filters;");
        db.execSQL("create table FILTERS (\n" +
                " _id integer primary key,\n" +
                " group_id integer, -- привЯзка к папке поиска\n" +
                " name text, -- название фильтра (будет представлен в виде папке)\n" +
                " description text, -- описание длЯ отображениЯ\n" +
                " group_v text, group_rid integer,\n" +
                " from_v text, from_rid integer,\n" +
                " to_v text, to_rid integer,\n" +
                " subject_v text, subject_rid integer,\n" +
                " date_v text, date_rid integer,\n" +
                " message_id_v text, message_id_rid integer,\n" +
                " contents_v text, contents_rid integer,\n" +
                " foreign key(group_id) REFERENCES groups(_id) on delete cascade,\n" +
                " foreign key(group_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(from_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(to_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(subject_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(date_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(message_id_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                " foreign key(contents_rid) REFERENCES FILTER_RELATIONS(_id)\n" +
                ");");
        // Must run after the create above, since it inserts into the new per-field columns to_v
        // and to_rid.
        fillCarbonForAllServersDbV8(db);
		} break;

        // Version 9 makes no schema or data change; the empty case only keeps it out of default.
        case 9: {
        }break;

        // Steps 10 to 15 only add nullable columns or indexes; existing rows read the new columns
        // as NULL.
        case 10: {
            db.execSQL("alter table servers add column outputheadersformat integer;");
        } break;

        case 11: {
            db.execSQL("alter table items_nntp add column add_info_01 text;");
            db.execSQL("alter table items_ftn add column add_info_01 text;");
        } break;

        case 12: {
            db.execSQL("alter table items_ftn add column reply_to text;");
        } break;

        // Adds FTN message indexes that match the ftn_idx1 to ftn_idx5 entries in the create
        // script.
        case 13: {
            db.execSQL("create index ftn_idx1 on items_ftn(group_id);\n");
            db.execSQL("create index ftn_idx2 on items_ftn(date);\n");
            db.execSQL("create index ftn_idx3 on items_ftn(to_name);\n");
            db.execSQL("create index ftn_idx4 on items_ftn(reply_to);\n");
            db.execSQL("create index ftn_idx5 on items_ftn(message_id);\n");
        } break;

        case 14: {
            db.execSQL("alter table servers add column origin text;");
        } break;

        case 15: {
            db.execSQL("create index ftn_idx6 on items_ftn(Message_ID, group_id);");
        } break;

        // The column must exist before the update writes template_aa. All four texts on row 1 are
        // then reset together.
        case 16: {
            db.execSQL("alter table templates add column template_aa text;");
            cv = new ContentValues();
            cv.put("template", DEFAULT_TEMPLATE);
            cv.put("template_r", DEFAULT_TEMPLATE_R);
            cv.put("template_f", DEFAULT_TEMPLATE_F);
            cv.put("template_aa", DEFAULT_TEMPLATE_AA);
            db.update("templates", cv, "_id = ?", new String[]{"1"});

        } break;

        // Versions 17, 18 and 19 share one body, which rewrites the four template texts on row 1
        // again.
        case 17:
        case 18:
        case 19: {
            cv = new ContentValues();
            cv.put("template", DEFAULT_TEMPLATE);
            cv.put("template_r", DEFAULT_TEMPLATE_R);
            cv.put("template_f", DEFAULT_TEMPLATE_F);
            cv.put("template_aa", DEFAULT_TEMPLATE_AA);
            db.update("templates", cv, "_id = ?", new String[]{"1"});

        } break;

        // Same index as idx1 in the create script, used when groups are looked up by type and
        // server.
        case 20: {
            db.execSQL("create index idx1 on groups(grouptype_id, server_id);");

        } break;

        // Inserts the grouptype row with _id 3, which the drafts groups added in step 23 point to.
        case 21: {
            db.execSQL("insert into grouptypes values (3, 'Drafts');");
        }break;

        // Adds a Drafts group for each server that lacks one; the helper checks first, so existing
        // drafts groups are left as they are.
        case 23: {
            fillDraftsForAllServersDbV22(db);
        }break;

        // Server schedule time and per-group notify and last_notified columns; existing rows start
        // as NULL.
        case 24: {
            db.execSQL("alter table servers add column schedule_time int;");
            db.execSQL("alter table groups add column notify int;");
            db.execSQL("alter table groups add column last_notified int;");
        }break;

        // Adds the per-category activity, intent and flag columns that the create script defines
        // for CATEGORIES.
        case 25: {
            db.execSQL("alter table categories add column cfgActivity text;");
            db.execSQL("alter table categories add column addSrvActivity text;");
            db.execSQL("alter table categories add column cfgSrvActivity text;");
            db.execSQL("alter table categories add column cfgGrpActivity text;");
            db.execSQL("alter table categories add column subscribeActivity text;");
            db.execSQL("alter table categories add column syncIntentName text;");
            db.execSQL("alter table categories add column ps_update int;");
            db.execSQL("alter table categories add column pg_update int;");
            db.execSQL("alter table categories add column writable int;");
        }break;

        // Last sync column on servers; the create script comments describe it as seconds.
        case 26: {
            db.execSQL("alter table servers add column last_sync int;");
        }break;

        case 27: {

            // Same definition and indexes as ADDRESS_BOOK in the create script; rows cascade away
            // when their category is deleted.
            db.execSQL("create table ADDRESS_BOOK (\n" +
                    " _id integer primary key,\n" +
                    " category_id integer, -- привЯзка к категории\n" +
                    " address text, -- адрес\n" +
                    " name text, --имя\n" +
                    " add_info_01 text, --доп.информация\n" +
                    " foreign key(category_id) REFERENCES CATEGORIES(_id) on delete cascade\n" +
                    ");\n");
            db.execSQL("create index ab_idx1 on address_book(category_id, address);\n");
            db.execSQL("create index ab_idx2 on address_book(category_id, name);\n");
            db.execSQL("create index ab_idx3 on address_book(category_id, address, name);\n");

        }break;

        case 28: {
            // Recreates filters with extra starred and read column pairs. The drop again discards
            // every existing filter, including the carbon filters from step 8.
            db.execSQL("drop table filters;\n");
            db.execSQL("create table FILTERS (\n" +
                    " _id integer primary key,\n" +
                    " group_id integer, -- привЯзка к папке поиска\n" +
                    " name text, -- название фильтра (будет представлен в виде папке)\n" +
                    " description text, -- описание длЯ отображениЯ\n" +
                    " group_v text, group_rid integer,\n" +
                    " from_v text, from_rid integer,\n" +
                    " to_v text, to_rid integer,\n" +
                    " subject_v text, subject_rid integer,\n" +
                    " date_v text, date_rid integer,\n" +
                    " message_id_v text, message_id_rid integer,\n" +
                    " contents_v text, contents_rid integer,\n" +
                    " starred_v text, starred_rid integer,\n" +
                    " read_v text, read_rid integer,\n" +
                    " foreign key(group_id) REFERENCES groups(_id) on delete cascade,\n" +
                    " foreign key(group_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(from_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(to_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(subject_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(date_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(message_id_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(starred_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(read_rid) REFERENCES FILTER_RELATIONS(_id),\n" +
                    " foreign key(contents_rid) REFERENCES FILTER_RELATIONS(_id)\n" +
                    ");\n");
            // Re-adds the carbon filter for each server that has a To me group and creates a
            // Starred group and filter for each server.
            fillStarredForAllServersDbV28(db);
        }break;

        case 29: {
            // The column must exist before the helper sets it on filters named Starred.
            db.execSQL("alter table filters add column include_special int;");
            fillStarredForAllServersDbV29(db);
        }break;

        // Steps 30 to 32 add further nullable server columns used as extra settings and an areas
        // URL.
        case 30: {
            db.execSQL("alter table servers add column add_int_01 int;");
        }break;

        case 31: {
            db.execSQL("alter table servers add column add_int_02 int;");
            db.execSQL("alter table servers add column add_info_01 text;");
        }break;

        case 32: {
            db.execSQL("alter table servers add column areasurl text;");
        }break;

        case 33: {
            // Replaces the per-field filter layout with the tree layout of the create script: each
            // row has a type, an optional parent, one field, a relation and a typed value. All
            // filter rows are lost again and rebuilt by the helper below.
            db.execSQL("alter table groups add column invisible int;");
            db.execSQL("drop table FILTER_RELATIONS;");
            db.execSQL("drop table FILTERS;");
            db.execSQL("create table FILTERS (\n" +
                    " _id integer primary key,\n" +
                    " group_id integer, -- привЯзка к папке поиска\n" +
                    " name text, -- название фильтра (будет представлен в виде папке)\n" +
                    " description text, -- описание длЯ отображениЯ\n" +
                    " filter_type integer, -- 0=expression, 1=or, 2=and, 3=not\n" +
                    " parent_filter integer, \n" +
                    " field integer, \n" +
                    " filter_relation integer, \n" +
                    " field_value text, \n" +
                    " field_value_type integer, -- 0=string, 1=long, 2=boolean\n" +
                    " foreign key(group_id) REFERENCES groups(_id) on delete cascade,\n" +
                    " foreign key(parent_filter) REFERENCES filters(_id) on delete cascade\n" +
                    ");\n");
            // Relies on the To me and Starred groups from steps 8 and 28 to find where to attach
            // the rebuilt filters.
            fillVirtualForAllServersDbV33(db);
        }break;

        // Adds include_special to groups and sets it to 1 on every grouptype 10 group named
        // Starred.
        case 34: {
            db.execSQL("alter table groups add column include_special int;");
            db.execSQL("update groups set include_special=1 where grouptype_id=10 and name=\"Starred\"");
        }break;

        // Adds the tree column to both message tables; existing rows start as NULL.
        case 35: {
            db.execSQL("alter table items_nntp add column tree integer;");
            db.execSQL("alter table items_ftn add column tree integer;");
        }break;

        // A score row points at one filter and is deleted with it through the cascade.
        case 36: {
            db.execSQL("create table SCORES (\n" +
                    " _id integer primary key,\n" +
                    " name text, -- scoring name\n" +
                    " filter_id integer, \n" +
                    " rate integer, \n" +
                    " rate_type integer, -- 0=absolute, 1=relative\n" +
                    " foreign key(filter_id) REFERENCES filters(_id) on delete cascade\n" +
                    ");\n");
        }break;

        // Needs the scores table from step 36. Left joins keep filters that have no group, server
        // or score.
        case 37: {
            db.execSQL("create view v_filters_full as " +
                    "select distinct filters._id, servers._id, filters.group_id, scores._id from filters " +
                    "left join groups on (groups._id=filters.group_id) " +
                    "left join servers on (servers._id=groups.server_id) " +
                    "left join scores on (scores.filter_id=filters._id);\n");
        }break;

        // Renames filter rows that match the given field, relation and value numbers.
        case 38: {
            db.execSQL("update filters set name=\"Starred\" where field=7 and filter_relation=0 and field_value=1;\n");
        }break;

        // Clears the stored tree value of every message in both tables.
        case 39: {
            db.execSQL("update items_ftn set tree=null;\n");
            db.execSQL("update items_nntp set tree=null;\n");
        }break;

        // Adds the domain column, also present in the SERVERS definition of the create script.
        case 40: {
            db.execSQL("alter table servers add column domain text;");
        }break;

        // SQLite fails on dropping an index that does not exist unless IF EXISTS is given. That is
        // why these drops run with ignoreErrors true, while the creates use false so a failure
        // aborts the upgrade.
        case 41: {
            execSQLMany(db, "drop index nntp_idx5;\n" +
                    "drop index nntp_idx6;\n" +
                    "drop index nntp_idx7;\n" +
                    "drop index nntp_idx1;\n" +
                    "drop index nntp_idx2;\n" +
                    "drop index nntp_idx3;\n" +
                    "drop index nntp_idx4;\n" +
                    "drop index nntp_idx8;\n" +
                    "drop index nntp_idx9;\n", true);

            // Same drop pass for the FTN message indexes.
            execSQLMany(db, "drop index ftn_idx1;\n" +
                    "drop index ftn_idx6;\n" +
                    "drop index ftn_idx2;\n" +
                    "drop index ftn_idx3;\n" +
                    "drop index ftn_idx4;\n" +
                    "drop index ftn_idx5;\n" +
                    "drop index ftn_idx7;\n" +
                    "drop index ftn_idx8;\n" +
                    "drop index ftn_idx9;\n" +
                    "drop index ftn_idx10;\n" +
                    "drop index ftn_idx11;\n", true);

            // Rebuilds the full index set for both message tables, matching the index list in
            // CREATE_TABLES_SQL, so upgraded and fresh databases end with the same indexes.
            execSQLMany(db, "create index nntp_idx5 on items_nntp(group_id);\n" +
                    "create index nntp_idx6 on items_nntp(date);\n" +
                    "create index nntp_idx7 on items_nntp(to_name);\n" +
                    "create index nntp_idx1 on items_nntp(in_reply_to);\n" +
                    "create index nntp_idx2 on items_nntp(ref);\n" +
                    "create index nntp_idx3 on items_nntp(message_id);\n" +
                    "create index nntp_idx4 on items_nntp(article_id);\n" +
                    "create index nntp_idx8 on items_nntp(from_name);\n" +
                    "create index nntp_idx9 on items_nntp(article);\n" +
                    "create index ftn_idx1 on items_ftn(group_id);\n" +
                    "create index ftn_idx6 on items_ftn(Message_ID, group_id);\n" +
                    "create index ftn_idx2 on items_ftn(date);\n" +
                    "create index ftn_idx3 on items_ftn(to_name);\n" +
                    "create index ftn_idx4 on items_ftn(reply_to);\n" +
                    "create index ftn_idx5 on items_ftn(message_id);\n" +
                    "create index ftn_idx7 on items_ftn(to_addr);\n" +
                    "create index ftn_idx8 on items_ftn(from_name);\n" +
                    "create index ftn_idx9 on items_ftn(from_addr);\n" +
                    "create index ftn_idx10 on items_ftn(subject);\n" +
                    "create index ftn_idx11 on items_ftn(article);\n", false);

        }break;

        // Latest step, matching DB_VERSION; the column already appears in the GROUPS definition of
        // the create script.
        case 42: {
            db.execSQL("alter table groups add column scoring_disabled int;");
        }break;

		// A step with no case only logs an error. The loop in onUpgrade then goes on to the next
		// step, and the version is still advanced.
		default: {
            Log.e("onUpgrade", "Unknown database version: " + newVersion);

        }
		
		}
	}

    /**
     * Create default carbon copy (TO=%ME%) and starred filters for each server
     */
    private void fillVirtualForAllServersDbV33(SQLiteDatabase db) {
        // For each server, two lookups find its To me and Starred groups; a filter row is inserted
        // only for a group that exists (id 0 or more). Values are stored as enum ordinals, so
        // reordering the constants of FilterType, FilterField, FilterRelation or FilterValueType
        // changes the meaning of rows already written.
        Cursor cursor = null;

        try {
            // Unfiltered query, so servers of every category are visited. Only those with matching
            // groups get rows.
            cursor = db.query("servers", new String[]{"_id"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    int serverId = cursor.getInt(0);

                    // Returns -1 when no To me group exists. Step 8 creates that group only for
                    // servers whose category_id is 1, so other servers get no carbon filter here.
                    int gId = getCarbonGroupIdForServer(db, serverId);
                    if (gId >= 0) {

                        // The %ME% token is stored literally as the value to compare against the
                        // recipient name.
                        db.execSQL("insert into filters (group_id, name, filter_type, field, filter_relation, " +
                                "field_value, field_value_type) " +
                                "values (" + gId + ", 'Carbon copy', " + FilterType.EXPRESSION.ordinal() + ", " +
                                FilterField.TO_NAME.ordinal() + " ," + FilterRelation.EQUALS.ordinal() +
                                " ,'%ME%', " + FilterValueType.STRING.ordinal() + ");");
                        Log.d("DBHelper", "Carbon filter created for server " + serverId);
                    }

                    // gId is reused for the Starred group lookup of the same server.
                    gId = getStarredGroupIdForServer(db, serverId);
                    if (gId >= 0) {
                        // The boolean value 1 is written unquoted; the field_value column has text
                        // affinity, so SQLite stores it as the text 1.
                        db.execSQL("insert into filters (group_id, name, filter_type, field, filter_relation, " +
                                "field_value, field_value_type) " +
                                "values (" + gId + ", 'Starred', " + FilterType.EXPRESSION.ordinal() + ", " +
                                FilterField.STARRED.ordinal() + " ," + FilterRelation.EQUALS.ordinal() +
                                " , 1, " + FilterValueType.BOOLEAN.ordinal() + ");");
                        Log.d("DBHelper", "Starred filter created for server " + serverId);
                    }

                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
            // Any exception ends the loop over the remaining servers but is not rethrown, so the
            // upgrade step still completes.
            Log.e("DBHelper", "Failed to create starred areas: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * A single update on filters sets include_special to 1 on every row named Starred, whatever
     * server it belongs to. Zero matches is only logged, not thrown.
     */
    private void fillStarredForAllServersDbV29(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            cursor = db.query("servers", new String[]{"_id"}, null, null, null, null, null);
            ContentValues cv = new ContentValues();
                cv.put("include_special", 1);
                int updated = db.update("filters", cv, "name = 'Starred'", null);
                // update returns the number of rows changed, which is logged as the count of
                // altered Starred filters.
                if (updated > 0) {
                    Log.d("DBHelper", "Starred areas altered: " + updated);
                } else {
                    Log.e("DBHelper", "Starred areas not found");
                }

        } catch (Exception e) {
            Log.e("DBHelper", "Failed to alter starred areas: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

	/**
	 * For each server of any category, adds a grouptype 10 group named Starred and a filter
	 * pointing at it. A carbon filter is also re-added where the server already has a To me group.
	 */
	private void fillStarredForAllServersDbV28(SQLiteDatabase db) {
		Cursor cursor = null;
		long groupId;
		int gId;

		try {
			// Rows are inserted into groups while this cursor over servers is open; servers itself
			// is not modified.
			cursor = db.query("servers", new String[] { "_id" }, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					int serverId = cursor.getInt(0);
					ContentValues cv = new ContentValues();
					cv.put("server_id", serverId);
					cv.put("grouptype_id", 10);
					cv.put("name", "Starred");
					// insert returns the new row id, which becomes the group_id of the Starred
					// filter below.
					groupId = db.insert("groups", null, cv);

                    // The carbon filter attaches to the existing To me group, not to the group
                    // just inserted.
                    gId = getCarbonGroupIdForServer(db, serverId);
                    if (gId >= 0) {
                        db.execSQL("insert into filters (group_id, name, to_v, to_rid) values (" + gId +
                                ", " + "'Carbon copy', '%ME%', 1);");
                        Log.d("DBHelper", "Carbon filter created for server " + serverId);
                    }

                    // groupId is a long from insert and is concatenated straight into the
                    // statement.
                    db.execSQL("insert into filters (group_id, name, starred_v, starred_rid) values (" + groupId +
							", " + "'Starred', '1', 1);");
					Log.d("DBHelper", "Starred area created for server " + serverId);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failure on one server stops the loop for the rest and is only logged.
			Log.e("DBHelper", "Failed to create starred areas: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

    /**
     * Returns the _id of the first grouptype 10 group named To me for the server, or -1 when there
     * is none or the query throws. With duplicates, the row returned is whichever SQLite yields
     * first.
     */
    private int getCarbonGroupIdForServer(SQLiteDatabase db, int serverId) {
        Cursor c = null;
        int carbonId = -1;

        try {
            // serverId is an int read from the servers table, so concatenating it yields a plain
            // number in the where clause.
            c = db.query("groups", new String[]{"_id"}, "server_id = " + serverId +
                    " and name = 'To me' and grouptype_id = 10", null, null, null, null);
            if (c.moveToFirst()) {
                carbonId = c.getInt(0);
                Log.d("getCarbon", "Carbon group id for server " + serverId + " is " + carbonId);
            }

        } catch (Exception e) {
            // An error is logged and -1 is kept, so callers treat a failed lookup like a missing
            // group.
            Log.e("DBHelper", "Failed to create starred areas: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return carbonId;
    }

    /**
     * Same lookup as the carbon one but for the group named Starred; -1 means missing or failed.
     */
    private int getStarredGroupIdForServer(SQLiteDatabase db, int serverId) {
        Cursor c = null;
        int starredId = -1;

        try {
            c = db.query("groups", new String[]{"_id"}, "server_id = " + serverId +
                    " and name = 'Starred' and grouptype_id = 10", null, null, null, null);
            // Only the first matching row is read.
            if (c.moveToFirst()) {
                starredId = c.getInt(0);
                Log.d("getStarred", "Starred group id for server " + serverId + " is " + starredId);
            }

        } catch (Exception e) {
            Log.e("DBHelper", "Failed to create starred areas: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return starredId;
    }

    /**
     * Adds a 'Drafts' group with grouptype 3 for a server only when that server has no group of
     * grouptype 3 yet. An exception ends the loop over servers and is only logged.
     */
    private void fillDraftsForAllServersDbV22(SQLiteDatabase db) {
        // The per-server check makes the step safe to run more than once without duplicate Drafts
        // groups.
        Cursor cursor = null;
        long groupId;
        Cursor grCursor = null;
        ContentValues cv;

        try {
            cursor = db.query("servers", new String[]{"_id"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    int serverId = cursor.getInt(0);
                    // Bound argument: the server id is passed as a string and compared against
                    // server_id.
                    grCursor = db.query("groups", new String[]{"_id"},
                    "server_id = ? and grouptype_id = 3",
                    new String[]{ String.valueOf(serverId) }, null, null, null);

                    // An empty result means the server has no grouptype 3 group yet.
                    if (!grCursor.moveToFirst()) {
                        cv = new ContentValues();
                        cv.put("server_id", serverId);
                        cv.put("grouptype_id", 3);
                        cv.put("name", "Drafts");
                        // The returned id is used only for the log line.
                        groupId = db.insert("groups", null, cv);
                        Log.d("DBHelper", "Drafts area " + groupId + " created for server " + serverId);
                    } else {
                        Log.d("DBHelper", "Drafts area for server " + serverId + " already exists.");
                    }
                    // Closed at the end of each iteration because a new cursor is opened for the
                    // next server.
                    grCursor.close();

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHelper", "Failed to create drafts areas: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

	/**
	 * Filtered to category_id 1, the nntp category in the seed data. Each matching server gets a
	 * grouptype 10 group named To me and a filter on it with %ME% as the recipient value.
	 */
	private void fillCarbonForAllServersDbV8(SQLiteDatabase db) {
		Cursor cursor = null;
		long groupId;

		try {
			// Bound argument compares category_id with 1; servers of other categories are skipped.
			cursor = db.query("servers", new String[] { "_id" }, "category_id = ?", new String[] { "1" }, null, null,
					null);
			if (cursor.moveToFirst()) {
				do {
					int serverId = cursor.getInt(0);
					ContentValues cv = new ContentValues();
					cv.put("server_id", serverId);
					cv.put("grouptype_id", 10);
					cv.put("name", "To me");
					// The new group id returned by insert is concatenated into the filter insert
					// on the next line.
					groupId = db.insert("groups", null, cv);
					// Writes the step-8 filter layout: to_v holds the value and to_rid the
					// relation id 1.
					db.execSQL("insert into filters (group_id, name, to_v, to_rid) values (" + groupId
							+ ", " + "'Carbon copy', '%ME%', 1);");
					Log.d("DBHelper", "Carbon area created for server " + serverId);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("DBHelper", "Failed to create carbon areas: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Full current schema run by onCreate; it must equal what all upgrade steps produce. Every
	 * statement must end with a semicolon followed by a newline for execSQLMany to split it. The
	 * unread views count rows whose read differs from 1; a NULL read compares as unknown and is
	 * not counted. The lastmsg views turn the largest date, in epoch seconds, into local-time
	 * text; for example 86400 is 1970-01-02 00:00:00 UTC before the local shift.
	 */
	private static final String CREATE_TABLES_SQL = 
		"create table CATEGORIES (\n" +
		" _id integer primary key,\n" +
		" name text, -- привЯзка к [category] в Uri\n" +
		" description text, -- описание длЯ отображениЯ\n" +
		" cfgActivity text,\n" +
		" addSrvActivity text,\n" +
		" cfgSrvActivity text,\n" +
		" cfgGrpActivity text,\n" +
		" subscribeActivity text,\n" +
		" syncIntentName text,\n" +
		" ps_update int,\n" +
		" pg_update int,\n" +
		" writable int\n" +
		");\n" +
		"\n" +
		"create table GROUPTYPES (\n" +
		" _id integer primary key,\n" +
		" code text -- тип группы: локальнаЯ, фильтр\n" +
		");\n" +
		"\n" +
		"create table TEMPLATES (\n" +
		" _id integer primary key,\n" +
		" template text, -- текст темплейта\n" +
		" template_r text, -- текст темплейта длЯ ответа\n" +
		" template_f text, -- текст темплейта длЯ форварда\n" +
        " template_aa text -- текст темплейта длЯ ответа в другую область\n" +
		");\n" +
		"\n" +
		"create table SERVERS (\n" +
		"_id integer primary key,\n" +
		" category_id integer, -- привЯзка к категории\n" +
		" template_id integer, -- темплейт (привЯзка к TEMPLATES)\n" +
		"server_active integer, -- 1 - активен\n" +
		"server_name text, -- название\n" +
		"server_ip text, -- ip\n" +
        "domain text, -- domain\n" +
		"server_description text, -- описание\n" +
		"server_codepage text,\n" +
		"server_auth_enable integer, -- 1 - требует авторизации\n" +
		"keep_msg_amount_per_group integer, -- сколько статей хранить и получать (на группу)\n" +
		"keep_msg_days_per_group integer, -- сколько дней хранить статьи (на группу)\n" +
		"user_name text, -- имя пользователя\n" +
		"user_address text, -- адрес пользователя\n" +
		"server_quoting text, -- тип квотинга\n" +
        " signature text, -- подпись\n" +
        " custom_headers text, -- хедеры пользователя\n" +
        "outputheadersformat integer, -- при записи кодировка заголовков\n" +
        " origin text, -- подпись\n" +
        " schedule_time int, -- раз в сколько минут обновлять по расписанию\n" +
        " last_sync int, -- время последней синхронизации, секунды\n" +
        " add_int_01 int, -- additional info\n" +
        " add_int_02 int, -- additional info\n" +
        " add_info_01 text, -- additional info\n" +
        " areasurl text, -- areas list URL\n" +
		" foreign key(category_id) REFERENCES CATEGORIES(_id) on delete cascade\n" +
		");\n" +
		"\n" +
		"create table GROUPS (\n" +
		" _id integer primary key,\n" +
		" server_id integer, -- привЯзка к серверу\n" +
		" grouptype_id integer, -- тип группы (привЯзка к GROUPTYPES)\n" +
		" template_id integer, -- темплейт (привЯзка к TEMPLATES)\n" +
        " invisible integer, -- is it invisible in grouplist?\n" +
		" name text, -- название\n" +
		" description text, -- описание\n" +
		" filter_id integer, -- папка поиска, если поле не null\n" +
		"server_codepage text,\n" +
		"keep_msg_amount_per_group integer, -- сколько статей хранить и получать (на группу)\n" +
		"keep_msg_days_per_group integer, -- сколько дней хранить статьи (на группу)\n" +
		"user_name text, -- имя пользователя\n" +
		"user_address text, -- адрес пользователя\n" +
		"server_quoting text, -- тип квотинга\n" +
		" new_msgs integer, -- сообщений с последнего просмотра группы\n" +
		" last_read integer, -- последнее просмотренное сообщение в группе (_id)\n" +
		" last_downloaded integer, -- последнее загруженное сообщение в группе (article_id)\n" +
        " purge_read integer, -- удалять ли прочитанные\n" +
        " signature text, -- подпись\n" +
        " custom_headers text, -- хедеры пользователя\n" +
        " purged integer, -- дата последнего пуржинга\n" +
        " notify int, -- 1 - уведомлять о новых сообщениях\n" +
        " include_special int, -- 1 - include special groups into filter if it is a virtual group\n" +
        " last_notified int, -- последний _id сообщения, о котором было уведомление\n" +
        " scoring_disabled int,\n" +
		" foreign key(server_id) REFERENCES servers(_id) on delete cascade,\n" +
		" foreign key(template_id) REFERENCES templates(_id),\n" +
		" foreign key(grouptype_id) REFERENCES grouptypes(_id)\n" +
		");\n" +
		"\n" +
		"create table ITEMS_NNTP (\n" +
		" _id integer primary key,\n" +
		" group_id integer, -- привЯзка к группе\n" +
		" article_id integer, -- NNTP article id\n" +
		" from_name text,\n" +
		" to_name text,\n" +
		" subject text,\n" +
		" date integer,\n" +
		" Message_ID text,\n" +
		" IN_REPLY_TO text,\n" +
		" REF text,\n" +
		" article text, -- полнаЯ статьЯ, полученнаЯ с сервера. заголовки+тело\n" +
		" read integer,\n" +
        " starred integer,\n" +
        " add_info_01 text,\n" +
        " tree integer,\n" +
		" foreign key(group_id) REFERENCES groups(_id) on delete cascade\n" +
		");\n" +
		"\n" +
		"create table ITEMS_FTN (\n" +
		" _id integer primary key,\n" +
		" group_id integer, -- привЯзка к группе\n" +
		" from_name text,\n" +
		" from_addr text,\n" +
		" to_name text,\n" +
		" to_addr text,\n" +
		" subject text,\n" +
		" date integer,\n" +
		" Message_ID text,\n" +
		" reply_to text,\n" +
		" article text, -- полнаЯ статьЯ (заголовки+тело)\n" +
		" read integer,\n" +
        " starred integer,\n" +
        " add_info_01 text,\n" +
        " tree integer,\n" +
		" foreign key(group_id) REFERENCES groups(_id) on delete cascade\n" +
		");\n" +
		"\n" +
		"create table FILTERS (\n" +
		" _id integer primary key,\n" +
		" group_id integer, -- привЯзка к папке поиска\n" +
		" name text, -- название фильтра (будет представлен в виде папке)\n" +
		" description text, -- описание длЯ отображениЯ\n" +
        " filter_type integer, -- 0=expression, 1=or, 2=and, 3=not\n" +
        " parent_filter integer, \n" +
        " field integer, \n" +
        " filter_relation integer, \n" +
        " field_value text, \n" +
        " field_value_type integer, -- 0=string, 1=long, 2=boolean\n" +
		" foreign key(group_id) REFERENCES groups(_id) on delete cascade,\n" +
        " foreign key(parent_filter) REFERENCES filters(_id) on delete cascade\n" +
		");\n" +
        "\n" +
        "create table SCORES (\n" +
        " _id integer primary key,\n" +
        " name text, -- scoring name\n" +
        " filter_id integer, \n" +
        " rate integer, \n" +
        " rate_type integer, -- 0=absolute, 1=relative\n" +
        " foreign key(filter_id) REFERENCES filters(_id) on delete cascade\n" +
        ");\n" +
        "\n" +
        "create table ADDRESS_BOOK (\n" +
        " _id integer primary key,\n" +
        " category_id integer, -- привЯзка к категории\n" +
        " address text, -- адрес\n" +
        " name text, --имя\n" +
        " add_info_01 text, --доп.информация\n" +
        " foreign key(category_id) REFERENCES CATEGORIES(_id) on delete cascade\n" +
        ");\n" +
		"\n" +
		"create view v_unread_nntp as select count(group_id) as unread, group_id from items_nntp where read<>1 group by group_id;\n" +
		"\n" +
		"create view v_unread_ftn as select count(group_id) as unread, group_id from items_ftn where read<>1 group by group_id;\n" +
		"\n" +
		"create view v_total_nntp as select count(group_id) as total, group_id from items_nntp group by group_id;\n" +
		"\n" +
		"create view v_total_ftn as select count(group_id) as total, group_id from items_ftn group by group_id;\n" +
		"\n" +
		"create view v_lastmsg_nntp as select datetime(max(date), 'unixepoch', 'localtime') as last_msg, group_id from items_nntp group by group_id;\n" +
		"\n" +
		"create view v_lastmsg_ftn as select datetime(max(date), 'unixepoch', 'localtime') as last_msg, group_id from items_ftn group by group_id;\n" +
		"\n" +
		"create view v_group_nntp as\n" +
		"select g.*, v_unread_nntp.unread as unread, v_lastmsg_nntp.last_msg as last_msg, v_total_nntp.total as total\n" +
		"from groups g\n" +
		"left join v_unread_nntp on (v_unread_nntp.group_id=g._id) \n" +
		"left join v_lastmsg_nntp on (v_lastmsg_nntp.group_id=g._id)\n" +
        "left join v_total_nntp on (v_total_nntp.group_id=g._id)\n" +
		"where g.server_id in (select _id from servers where category_id=(select _id from Categories where name='nntp'));\n" +
		"\n" +
		"create view v_group_ftn as\n" +
		"select g.*, v_unread_ftn.unread as unread, v_lastmsg_ftn.last_msg as last_msg, v_total_ftn.total as total\n" +
		"from groups g \n" +
		"left join v_unread_ftn on (v_unread_ftn.group_id=g._id)\n" +
		"left join v_lastmsg_ftn on (v_lastmsg_ftn.group_id=g._id)\n" +
        "left join v_total_ftn on (v_total_ftn.group_id=g._id)\n" +
		"where g.server_id in (select _id from servers where category_id=(select _id from Categories where name='ftn'));\n" +
		"\n" +
        "create index idx1 on groups(grouptype_id, server_id);\n" +
        "create index ab_idx1 on address_book(category_id, address);\n" +
        "create index ab_idx2 on address_book(category_id, name);\n" +
        "create index ab_idx3 on address_book(category_id, address, name);\n" +
        "create index nntp_idx5 on items_nntp(group_id);\n" +
        "create index nntp_idx6 on items_nntp(date);\n" +
        "create index nntp_idx7 on items_nntp(to_name);\n" +
        "create index nntp_idx1 on items_nntp(in_reply_to);\n" +
        "create index nntp_idx2 on items_nntp(ref);\n" +
        "create index nntp_idx3 on items_nntp(message_id);\n" +
        "create index nntp_idx4 on items_nntp(article_id);\n" +
        "create index nntp_idx8 on items_nntp(from_name);\n" +
        "create index nntp_idx9 on items_nntp(article);\n" +
        "create index ftn_idx1 on items_ftn(group_id);\n" +
        "create index ftn_idx6 on items_ftn(Message_ID, group_id);\n" +
        "create index ftn_idx2 on items_ftn(date);\n" +
        "create index ftn_idx3 on items_ftn(to_name);\n" +
        "create index ftn_idx4 on items_ftn(reply_to);\n" +
        "create index ftn_idx5 on items_ftn(message_id);\n" +
        "create index ftn_idx7 on items_ftn(to_addr);\n" +
        "create index ftn_idx8 on items_ftn(from_name);\n" +
        "create index ftn_idx9 on items_ftn(from_addr);\n" +
        "create index ftn_idx10 on items_ftn(subject);\n" +
        "create index ftn_idx11 on items_ftn(article);\n" +
        "create view v_filters_full as select distinct filters._id, servers._id, filters.group_id, scores._id from filters " +
        "left join groups on (groups._id=filters.group_id) " +
        "left join servers on (servers._id=groups.server_id) " +
        "left join scores on (scores.filter_id=filters._id);\n";


	/**
	 * Seed rows, run after the schema: the two categories with _id 1 and 2, the group types, and
	 * template row 1 holding the four defaults. The templates are pasted inside single quotes, so
	 * they must contain no single quote and no semicolon followed by a newline, or the split in
	 * execSQLMany would cut the statement.
	 */
	private static final String CREATE_DATA_SQL = 
		"insert into Categories (_id, name, description) values (1, 'nntp', 'nntp');\n" +
		"insert into Categories (_id, name, description) values (2, 'ftn', 'ftn');\n" +
		"\n" +
		"insert into grouptypes values (1, 'Netmail');\n" +
		"insert into grouptypes values (5, 'Outgoing');\n" +
		"insert into grouptypes values (6, 'Sent');\n" +
		"insert into grouptypes values (7, 'Deleted');\n" +
		"insert into grouptypes values (10, 'Filter');\n" +
		"insert into grouptypes values (20, 'Group');\n" +
        "insert into grouptypes values (3, 'Drafts');\n" +
		"\n" +
		"insert into templates values (1, '" + DEFAULT_TEMPLATE + "', '" + DEFAULT_TEMPLATE_R + "', '" + DEFAULT_TEMPLATE_F + "', '" + DEFAULT_TEMPLATE_AA +"');\n" +
		"\n";


    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        super.onOpen(db);
    }


}
