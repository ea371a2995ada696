/*
 * Turns an "area" link into an area name and a message id, then looks up the matching item rows
 * through the content provider, either as row ids or as full ItemEntry objects. The constructor
 * parses the link once, and both lookups read the area and msgId it set. Each query matches the
 * area against lowercased group names and the message id exactly. Any failure is rethrown as
 * HotdogedException, and the two component operators let callers destructure an instance into area
 * and msgId.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.export.ItemEntry
import com.jalrotec.hotdoged.export.Utils

class MessageId(val context: Context,
                val category: String,
                val fghiUrl: String? = null) {
    var area: String? = null
    var msgId: String? = null

    /**
     * Runs the id query on first read with the constructor's context and category and keeps that
     * list, so later changes to area or msgId do not refresh it.
     */
    val messagesFound by lazy { findIds(context, category) }

    init {
        // Only "area://<name>?msgid=<id>" links carry an area and a message id
        fghiUrl?.let {
            val uri = Uri.parse(it)
            if (uri.scheme.equals("area", ignoreCase = true)) {
                area = uri.host?.toLowerCase()
                msgId = uri.getQueryParameter("msgid")?.replace('+', ' ')
            }
        }
    }

    operator fun component1() = area

    operator fun component2() = msgId

    private fun findIds(context: Context, category: String): List<Long> {
        val result = mutableListOf<Long>()
        // A link without the area scheme or without msgid leaves a field null, so an empty list is
        // returned without querying.
        if (area == null || msgId == null) return result

        var cursor: Cursor? = null
        try {
            val headersUri = Uri.parse("content://com.jalrotec.hotdoged.provider/$category/items")
            cursor = context.contentResolver.query(
                headersUri,
                arrayOf("_id"),
                "group_id in (select _id from groups where lower(name)=?) and message_id=?",
                arrayOf(area!!, msgId!!),
                null
            ) ?: throw NullPointerException()

            // No matching rows gives an empty list, and the finally block still closes the cursor.
            if (!cursor.moveToFirst()) return result

            do {
                result.add(cursor.getLong(0))
            } while (cursor.moveToNext())
        } catch(e: Exception) {
            throw HotdogedException("Failed to find message id for $fghiUrl: ${e.message}")
        } finally {
            if (cursor?.isClosed == false) cursor.close()
        }
        return result
    }

    fun find(context: Context, category: String): List<ItemEntry> {
        val result = mutableListOf<ItemEntry>()
        if (area == null || msgId == null) return result

        var cursor: Cursor? = null
        try {
            val headersUri = Uri.parse("content://com.jalrotec.hotdoged.provider/$category/items")
            cursor = context.contentResolver.query(
                headersUri,
                null,
                "group_id in (select _id from groups where lower(name)=?) and message_id=?",
                arrayOf(area!!, msgId!!),
                null
            ) ?: throw NullPointerException()

            if (!cursor.moveToFirst()) return result

            do {
                // Each entry's URI is the items URI with the row's _id appended, e.g.
                // ".../items/42".
                val uri: Uri = Uri.withAppendedPath(headersUri, cursor.getString(cursor.getColumnIndex("_id")))
                result.add(ItemEntry(context, cursor, uri))
            } while (cursor.moveToNext())
        } catch(e: Exception) {
            throw HotdogedException("Failed to find message id for $fghiUrl: ${e.message}")
        } finally {
            if (cursor?.isClosed == false) cursor.close()
        }
        return result
    }

    /**
     * Joins the per-category results in the order getCategoryNames returns them; a failure in any
     * category, already a HotdogedException, is wrapped again, so its message is nested.
     */
    fun find(context: Context): List<ItemEntry> {
        try {
            val result = mutableListOf<ItemEntry>()
            Utils.getCategoryNames(context).forEach {
                result.addAll(find(context, it))
            }
            return result
        } catch (e: Exception) {
            throw HotdogedException("Error getting messages for all categories: ${e.message}")
        }
    }
}
