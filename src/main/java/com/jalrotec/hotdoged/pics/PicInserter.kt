/*
 * Rebuilds a Spanned so that each unquoted link that PictureClassifier sees as a picture is
 * followed by a new line holding a gray "[loading image]" placeholder, and recolors unquoted links
 * with linkColor. The work is done once, when preparedSpanned is built, and it fills urlEnds as it
 * goes.
 */
package com.jalrotec.hotdoged.pics

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Log

class PicInserter(val spannedText: Spanned, val quoting: String?, val linkColor: Int) {
    val TAG = PicInserter::class.simpleName
    /**
     * Keys are offsets in preparedSpanned where each inserted "\n[loading image]" starts, which is
     * the end of its link.
     */
    val urlEnds = mutableMapOf<Int, PictureUrlPair>() // PictureUrlPair(img url, orig url)
    /**
     * Must stay after urlEnds, because insertPlaceHolders fills that map while this field is being
     * set.
     */
    val preparedSpanned: Spanned = insertPlaceHolders(spannedText)

    private fun isStringQuoted(cs: CharSequence?): Boolean {
        // With no quoting string or no newline before the link, the link never counts as quoted.
        if (cs == null || quoting == null) return false
        val lastNewLine = cs.toString().lastIndexOf("\n")
        if (lastNewLine < 0)
            return false
        val lastLine = cs.toString().substring(lastNewLine + 1) // 0x00A0 = nbsp
        // A quoted line starts with optional nbsp and spaces, up to four name characters, then one
        // or more '>', e.g. "ab> text".
        val regex = Regex("""\xA0* *[a-zA-Zа-яА-Я0-9\-?]{0,4}>+ ?.*${'$'}""")
        return regex.matches(lastLine)
    }

    /**
     * Create an extended Spanned with original images' download indicators
     */
    private fun insertPlaceHolders(spannedText: Spanned): Spanned {
        // A local sorted map keyed by the link's end in the original text, so placeholders go in
        // in text order; two links ending at the same spot keep the later one.
        val urlEnds = sortedMapOf<Int, PictureUrlPair>()
        val ssb = SpannableStringBuilder(spannedText.toString())
        spannedText.getSpans(0, spannedText.length, Any::class.java)
            .sortedBy { spannedText.getSpanStart(it) }
            .forEach { span ->
                // The text up to the link, whose last line tells whether the link is quoted
                val spanText = spannedText.subSequence(0, spannedText.getSpanStart(span))
                ssb.setSpan(span, spannedText.getSpanStart(span), spannedText.getSpanEnd(span), spannedText.getSpanFlags(span))
                if (span is URLSpan && !isStringQuoted(spanText)) {
                    ssb.setSpan(
                        ForegroundColorSpan(linkColor), spannedText.getSpanStart(span),
                        spannedText.getSpanEnd(span),
                        SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    PictureClassifier(span.url).apply {
                        if (getPictureType() != PictureTypes.PIC_NONE) {
                            urlEnds[spannedText.getSpanEnd(span)] =
                                PictureUrlPair(getDirectPictureUrl(), span.url)
                            Log.d(TAG, "Url ${span.url} added to a picture store")
                        }
                        else
                            Log.d(TAG, "Url ${span.url} is not a picture")
                    }
                }
            }
        this.urlEnds.clear()
        // Each insertion shifts later positions by the placeholder length plus one. For links
        // ending at 10 and 30, the second one is inserted at 46, because "[loading image]" has 15
        // characters.
        var offset = 0
        urlEnds.keys.forEach { pos ->
            ssb.insert(pos + offset, "\n$IMAGE_PLACEHOLDER")
            // The gray span starts after the inserted newline and covers only the placeholder
            // text.
            ssb.setSpan(ForegroundColorSpan(Color.LTGRAY), pos + offset + 1, pos + offset + 1 + IMAGE_PLACEHOLDER.length,
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.urlEnds[pos + offset] = urlEnds.getValue(pos)
            offset += IMAGE_PLACEHOLDER.length + 1
        }

        return ssb
    }

    companion object {
        val IMAGE_PLACEHOLDER = "[loading image]"
    }
}
