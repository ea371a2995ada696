/*
 * Lets the user split one text part into two at the cursor and returns both halves, re-quoted, to
 * the calling activity. onCreate takes the part and its position from the intent on a fresh start,
 * or from saved state on recreation, and fills the edit text. Click and key listeners on the edit
 * text keep track of the cursor, and the split button passes it to splitPart. That method puts
 * both halves and the unchanged part position in the result and finishes. A back press or a cursor
 * at 0 ends with RESULT_CANCELED.
 */
package com.jalrotec.hotdoged.v

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.isQuoted
import com.jalrotec.quoter.AbstractQuoter

class SplitPartActivity : HDAppCompatActivity() {
    val TAG = "SplitPartActivity"
    /**
     * Updated only on a click or key event in the edit text, so it holds the selection start as of
     * the last such event.
     */
    private var cursorPosition: Int = 0
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt("cursor_position", cursorPosition)
        outState?.putInt("part_position", partPosition)
        outState?.putString("part", part)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stays -1 when the intent has no "part_position" extra; it is passed back unchanged in the
     * result.
     */
    private var partPosition: Int = -1
    private var part: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_split_part)
        if (savedInstanceState == null) {
            part = intent.getStringExtra("part")
            partPosition = intent.getIntExtra("part_position", -1)
        } else {
            part = savedInstanceState.getString("part")
            cursorPosition = savedInstanceState.getInt("cursor_position")
            partPosition = savedInstanceState.getInt("part_position")
        }
        (findViewById(R.id.editTextPart) as EditText).setText(part)
        // Initials are taken from the first quoted line of the part
        initials = part?.split('\n')?.firstOrNull { it.isQuoted() }?.let { AbstractQuoter.getInitials(it) } ?: ""

        (findViewById(R.id.editTextPart) as EditText).setOnClickListener { cursorPosition = (findViewById(R.id.editTextPart) as EditText).selectionStart }
        (findViewById(R.id.editTextPart) as EditText).setOnKeyListener { view, i, keyEvent ->
            cursorPosition = (findViewById(R.id.editTextPart) as EditText).selectionStart
            // Returning false leaves the key event unconsumed, so the edit text still handles the
            // typing.
            false
        }
        (findViewById(R.id.buttonSplit) as Button).setOnClickListener(View.OnClickListener {
            splitPart(cursorPosition)
        })
    }

    /**
     * Empty when the part has no quoted line; quotePart then only adds a leading space to each
     * line.
     */
    private var initials: String = ""

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun splitPart(cursorPosition: Int) {
        // A position of 0 would give an empty first half, so the split is cancelled instead.
        if (cursorPosition <= 0)
            setResult(Activity.RESULT_CANCELED)
        else {
            Log.d(TAG, "Splitted part $partPosition at cursor position $cursorPosition")
            val partText = (findViewById(R.id.editTextPart) as EditText).text
            // The split reads the current text of the edit text, so edits made on this screen are
            // kept.
            val firstPart = partText.subSequence(0, cursorPosition).toString()
            val secondPart = partText.subSequence(cursorPosition, partText.length).toString()
            val intent = Intent()
                    .putExtra("first", quotePart(firstPart))
                    .putExtra("second", quotePart(secondPart))
                    .putExtra("part_position", partPosition)
            setResult(Activity.RESULT_OK, intent)
        }
        // Runs after either result, so the caller gets control back in both cases.
        finish()
    }

    /**
     * Drops blank lines, then prefixes each unquoted line with the initials when there are any;
     * for example, initials "AB" turn "hello " into " AB hello". A quoted line, or any line when
     * no initials exist, keeps a leading space it already has, otherwise one is added: "x" becomes
     * " x".
     */
    private fun quotePart(part: String): String {
        return part.split('\n').filter { !it.trim().isEmpty() }
                .map { if (!it.isQuoted() && !initials.isEmpty()) " $initials ${it.trim()}" else if (it.isEmpty() || it[0] == ' ') it else " $it" }
                .joinToString(separator = "\n")
    }
}
