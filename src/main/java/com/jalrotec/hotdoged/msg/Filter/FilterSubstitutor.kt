/*
 * Expands the %ME% placeholder in filter text into the user name stored for a server, which it
 * reads through the content resolver.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.jalrotec.hotdoged.export.HotdogedException

class FilterSubstitutor(val context: Context) {
    private val REGEX_ME = Regex("%ME%", RegexOption.MULTILINE)

    // Replaces %ME% with the user name configured for the given server
    fun substitute(text: String, serverUri: Uri): String {
        // The lambda runs once per match, so each %ME% triggers its own query, and text without
        // the placeholder triggers none.
        return REGEX_ME.replace(text) { getMyName(serverUri) }
    }

    private fun getMyName(serverUri: Uri): String {
        var c: Cursor? = null
        try {
            c = context.contentResolver.query(serverUri, arrayOf("user_name"), null, null, null)
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(0)
                }
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            throw HotdogedException(e)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        // Reached when the cursor has no rows. Failures inside the try, including a null cursor,
        // are wrapped as HotdogedException instead.
        throw HotdogedException("Server info not found for server: " + serverUri)
    }

}
