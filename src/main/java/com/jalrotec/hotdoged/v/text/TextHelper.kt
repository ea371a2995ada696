/*
 * Stores a text size as a string in the app's private shared preferences, reading it back as a
 * float on each access and falling back to DEFAULT_TEXTSIZE when unset.
 */
package com.jalrotec.hotdoged.v.text

import android.content.Context

class TextHelper(private val context: Context) {
    private val TEXT_SIZE_PROPERTY = "textsize"
    private val TEXT_HELPER_PREFS = "com.jalrotec.hotdoged_preferences"

    /**
     * A stored non-numeric string makes toFloat throw.
     */
    var textSize: Float
        get() = context.getSharedPreferences(TEXT_HELPER_PREFS, Context.MODE_PRIVATE).getString(TEXT_SIZE_PROPERTY, DEFAULT_TEXTSIZE.toString())!!.toFloat()
        set(size) {
            val editor = context.getSharedPreferences(TEXT_HELPER_PREFS, Context.MODE_PRIVATE).edit()
            editor.putString(TEXT_SIZE_PROPERTY, size.toString())
            editor.commit()
        }

    companion object {
        var DEFAULT_TEXTSIZE = 18.0f
            private set
    }
}
