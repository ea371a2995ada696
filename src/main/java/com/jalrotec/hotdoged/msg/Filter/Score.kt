/*
 * Pairs a message filter with a rate and moves it to and from the scores content provider.
 * saveToDb writes one row holding the filter id, the rate value and the category ordinal. DBReader
 * reads a row by id and rebuilds the filter from its stored id through MessageFilter, so a filter
 * must already exist before a score that refers to it can be read back.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.jalrotec.hotdoged.export.HotdogedException

val scoresUri = Uri.parse("content://com.jalrotec.hotdoged.provider/scores")!!

fun Int.toRate(): Rate {
    return Rate(this, RateCategory.ABSOLUTE)
}

class Score(val messageFilter: MessageFilter, val rate: Rate) {

    fun saveToDb(context: Context, filterUri: Uri) : Uri {
        val cv = ContentValues()
        // The filter id is the last path segment of the filter's URI, so a URI ending in "/12"
        // stores "12".
        cv.put("filter_id", filterUri.lastPathSegment)
        cv.put("rate", rate.rateValue)
        cv.put("rate_type", rate.category.ordinal)
        // Returns whatever URI the provider's insert gives for the new row.
        return context.contentResolver.insert(scoresUri, cv)
    }

    object DBReader {
        fun readFromDb(context: Context, scoreId: Int, filterDataPresenter: FilterDataPresenter): Score {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                    Uri.withAppendedPath(scoresUri, scoreId.toString()),
                    null, null, null, null
                ) ?: throw NullPointerException()

                // If there is no row, control leaves the try block, closes the cursor and reaches
                // the not-found throw at the end.
                if (cursor.moveToFirst())
                    return Score(
                        MessageFilter(
                            context,
                            cursor.getInt(cursor.getColumnIndex("filter_id")),
                            filterDataPresenter
                        ),
                        Rate(
                            cursor.getInt(cursor.getColumnIndex("rate")),
                            RateCategory.values()[cursor.getInt(cursor.getColumnIndex("rate_type"))]
                        )
                    )

            } catch (e: Exception) {
                throw HotdogedException("Failed to read scores from database: ${e.message}")
            } finally {
                if (cursor?.isClosed == false) cursor.close()
            }

            // Reached only when the query succeeded but returned no row for this id.
            throw HotdogedException("Score id $scoreId not found in database")
        }
    }
}
