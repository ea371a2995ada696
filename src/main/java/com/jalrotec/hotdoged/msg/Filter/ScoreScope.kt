/*
 * Scores a message by adding up the rates of every score whose filter matches it, and loads or
 * saves the score list through the content resolver. Reader builds each score from a database row
 * and that row's filter id. Saving writes each filter before its score so the score row can refer
 * to it.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.v.tree.MessageItem

class ScoreScope(val scores: List<Score>, val filterDataPresenter: FilterDataPresenter) {
    constructor(context: Context, filterDataPresenter: FilterDataPresenter) : this(Reader.readScoresFromDB(context, filterDataPresenter), filterDataPresenter)

    /**
     * Only matching scores contribute, and the fold starts at Rate(0), so a message with no
     * matches gets the Int value of Rate(0).
     */
    fun apply(messageItem: MessageItem): Int {
        return scores.filter { it.messageFilter.matchMessage(messageItem) }
            .map { it.rate }
            .fold(Rate(0)){x, y -> x.plus(y)}
            .toInt()
    }

    /**
     * Saves scope to database.
     * Each score's filter is stored first, then the score itself is stored with the filter's URI.
     */
    fun saveToDb(context: Context, name: String?): List<Uri> {
        return scores.map{
            // The filter's URI is what the score is stored with, so the filter must be saved
            // first; the returned list holds these filter URIs in score order.
            val filterUri = it.messageFilter.saveToDb(context, name)
            it.saveToDb(context, filterUri)
            filterUri
        }.toList()
    }

    object Reader {
        fun readScoresFromDB(context: Context, filterDataPresenter: FilterDataPresenter): List<Score> {
            var cursor: Cursor? = null
            val scores: ArrayList<Score> = ArrayList()
            try {
                // Rows arrive ordered by rate_type descending, then by absolute rate, and the list
                // keeps that order.
                cursor = context.contentResolver.query(scoresUri, null, null, null, "rate_type desc, abs(rate)")
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // rate_type is used as an index into RateCategory.values(), so it must
                            // be a valid ordinal; a bad row fails here and is wrapped by the catch
                            // below.
                            scores.add(
                                Score(
                                    MessageFilter(context, cursor.getInt(cursor.getColumnIndex("filter_id")), filterDataPresenter),
                                    Rate(cursor.getInt(cursor.getColumnIndex("rate")), RateCategory.values().get(cursor.getInt(cursor.getColumnIndex("rate_type"))))
                                )
                            )
                        } while (cursor.moveToNext())
                    }
                } else {
                    // A null cursor is raised here so that the catch reports it as a
                    // HotdogedException, like any other read failure.
                    throw NullPointerException()
                }

            } catch (e: Exception) {
                throw HotdogedException("Failed to read scores from database: " + e.message)
            } finally {
                // Runs on both success and failure, so the cursor is closed even when a row fails
                // to convert.
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            }
            return scores
        }

    }
}
