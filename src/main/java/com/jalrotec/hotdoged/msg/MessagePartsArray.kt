/*
 * Holds a message body as an ordered list of parts, built by splitting text wherever quoting
 * initials change, a split marker appears, an empty quoted line intervenes or a UUE block begins.
 * The editing methods trim parts around a given position, using unquoted parts as boundaries or
 * sparing them. The overquoting pair checks or trims each part and drops any left empty. Every
 * method changes this list in place, so positions passed in refer to its current contents.
 */
package com.jalrotec.hotdoged.msg

import android.util.Log
import com.jalrotec.quoter.AbstractQuoter
import com.jalrotec.quoter.QuoterException
import kotlin.text.Regex

class MessagePartsArray : ArrayList<MessagePart> {

    constructor(text: String) : super(0) {
        fillPartsArray(text, this)
    }

    /**
     * Calling this("") leaves the list empty, because splitting an empty string gives one empty
     * line that dropLastWhile discards; the given parts are then appended in order.
     */
    constructor(parts: List<MessagePart>) : this("") {
        parts.forEach { add(it) }
    }

    /**
     * удалить все части содержимого сообщения выше позиции position,
     * которые не являются неквотируемыми
     * @param position - номер части, которую нужно оставить
     */
    fun deleteAllPartsAbove(position: Int) {
        // Position 0 has nothing above it, and positions past size are ignored; position equal to
        // size covers the whole list.
        if (position <= 0 || size < position) return

        // Matches are collected first and removed afterwards, so removal does not shift the
        // indices being tested.
        filterIndexed { index, part -> index < position && !part.isUnquoted() }
            .forEach { remove(it) }
    }

    /**
     * удалить все части содержимого сообщения ниже позиции position,
     * которые не являются неквотируемыми
     * @param position - номер части, которую нужно оставить
     */
    fun deleteAllPartsBelow(position: Int) {
        // Nothing lies below the last index, and a list of zero or one part has nothing to remove.
        if (size <= 1 || position >= size - 1) return

        filterIndexed { index, part -> index > position && !part.isUnquoted() }
            .forEach { remove(it) }
    }

    /**
     * очистить всё свыше на пределе текущей процитированности
     * позиция массива
     * @param position - позиция массива, выше которой нужно всё очистить
     */
    fun clearToTopOfPart(position: Int) {
        if (position <= 0 || size < position) return

        // Scans the parts above position backwards for the nearest unquoted one; idx stays -1 if
        // there is none.
        val idxOfFirstUnquoted = subList(0, position).run {
            val iterator = listIterator(size)
            var idx = -1
            do {
                if (iterator.hasPrevious()) {
                    val part = iterator.previous()
                    if (part.isUnquoted()) {
                        // Right after previous(), nextIndex() is the index of the part just
                        // returned.
                        idx = iterator.nextIndex()
                        break
                    }
                } else break
            } while (iterator.hasPrevious())
            return@run idx
        }
        // Example: [unquoted, quoted, quoted, target] with position 3 gives idx 0, so indices 1
        // and 2 are removed; with no unquoted part, everything above position goes.
        if (idxOfFirstUnquoted in 0..(position - 1))
            removeRange(idxOfFirstUnquoted + 1, position)
        else
            removeRange(0, position)
    }

    /**
     * очистить всё ниже на пределе текущей процитированности
     * позиция
     * @param position - позиция массива
     */
    fun clearToBottomOfPart(position: Int) {
        if (size <= 1 || position >= size - 1) return

        // The relative index is shifted to an absolute one; when nothing is found, -1 + position +
        // 1 yields position itself.
        val idxOfFirstUnquoted = subList(position + 1, size).run {
            var idx = -1
            for (i in indices) {
                if (this[i].isUnquoted()) {
                    idx = i
                    break
                }
            }
            return@run idx
        } + position + 1

        // Example: position 1 in [a, b, quoted, unquoted, quoted] gives index 3, so only index 2
        // is removed; with no unquoted part below, everything after position is removed.
        if (position + 1 > idxOfFirstUnquoted || idxOfFirstUnquoted > size - 1)
            removeRange(position + 1, size)
        else
            removeRange(position + 1, idxOfFirstUnquoted)
    }

    fun containsOverquoting(overquotingThreshold: Int): Boolean {
        return any {
            it.containsOverquoting(overquotingThreshold)
        }
    }

    fun deleteOverquoting(overquotingThreshold: Int) {
        forEach {
            it.deleteOverquoting(overquotingThreshold)
        }
        // Runs after every part has been trimmed, so parts emptied by trimming are dropped as
        // well.
        removeAll {
            it.message.isEmpty()
        }
    }

    private fun fillPartsArray(quotedArticle: String, partsArray: ArrayList<MessagePart>) {
        // разбить текущий экземпляр на части на основании инициалов, встречающихся в нем
        with(quotedArticle.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            var i = 0
            var prevInitials = ""
            var firstLine = true
            var squash = false
            var uueProcessing = false

            val newline = "\n"
            var part = MessagePart("")

            try {
                while (i < this.size) {
                    val thisLineInitials = AbstractQuoter.getInitials(this[i])

                    // Seeding with the first line's initials keeps that line from forcing a split
                    // by itself.
                    if (i == 0) prevInitials = thisLineInitials
                    // Empty quoted lines are not kept, but they make the next line start a new
                    // part; on the last line the pending part is flushed.
                    if (this[i].isEmptyQuotedString()) {
                        squash = true
                        if (i == this.size.dec() && part.length() > 0) partsArray.add(part)
                        i++; continue
                    }
                    if (this[i].matches("^begin [\\d]{1,4} .+\$".toRegex())) {
                        uueProcessing = true
                        Log.d(TAG, "uue block entered")
                    }
                    // A new part starts when initials differ ignoring case, a split line comes
                    // before the last line, a squash is pending, a UUE block opens or the line
                    // demands a split.
                    if (!thisLineInitials.equals(prevInitials, true)
                        || i < this.size.dec() && this[i].isSplitString() || squash || uueProcessing || this[i].containsSplitDemand()
                    ) {
                        squash = false
                        prevInitials = thisLineInitials
                        if (part.length() > 0) partsArray.add(part)
                        if (uueProcessing) {
                            // produce part
                            val upart: CharSequence = buildString {
                                // Copies lines from begin through a line that is exactly end, or
                                // through the last line, joined by newlines; i ends on the last
                                // copied line, or past the end if no end line exists.
                                do {
                                    append(this@with[i])
                                    if (this@with[i].matches(Regex("end")))
                                        break
                                    append("\n")
                                } while (++i <= this@with.size - 1)
                            }
                            // now onward
                            part = MessagePart("")
                            // add uue part to parts container
                            partsArray.add(MessagePart(upart.toString()))
                            squash = true
                            uueProcessing = false
                            Log.d(TAG, "uue block exited")
                        } else {
                            // next static part
                            part = MessagePart(this[i])
                        }
                        firstLine = false
                    } else {
                        // Only the very first line of the text is appended without a leading
                        // newline.
                        part.append("${if (firstLine) "" else newline}${this[i]}")
                        firstLine = false
                    }
                    // The last line flushes the pending part, because no later line will.
                    if (i == this.size.dec() && part.length() > 0) partsArray.add(part)
                    i++
                }
            } catch (qe: QuoterException) {
                // Parts added before the failing line stay in the list; the rest of the text is
                // not split.
                Log.e(TAG, "Quoter error: ${qe.message}")
                return
            }
        }
    }
}
