/*
 * Wraps a chunk of message text and classifies it as either a UUE-encoded file or plain text,
 * giving UUE parts a file name and a short bracketed label. Plain parts can be checked for
 * overquoting and stripped of it. The string helpers classify single lines as quoted, empty quoted
 * or split markers.
 */
package com.jalrotec.hotdoged.msg

import kotlin.text.Regex
import kotlin.text.RegexOption

internal var TAG = "MessagePart"
/**
 * Under matches(), the whole text must be a begin line with 1-4 digits and a name, some body, and
 * an end line, optionally wrapped in newlines; group 1 is the name.
 */
internal var uueStartPattern = "\\n*^begin [\\d]{1,4} (.+?)\\n.+?\\nend\$\\n*"

open class MessagePart(var message: String) {
    /**
     * Lazy values use the message as it is on first access, so later append or deleteOverquoting
     * calls do not change them.
     */
    val messagePartType: MessagePartType by lazy {
        detectMessagePartType(message)
    }

    val fileName: String? by lazy {
        when (messagePartType) {
            MessagePartType.PART_UUE -> getUUEName()
            else -> null
        }
    }

    private fun getUUEName(): String {
        return Regex(uueStartPattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(message)!!.groupValues[1].trim()
    }

    private fun detectMessagePartType(message: String): MessagePartType {
        if(message.isUUE()) {
            return MessagePartType.PART_UUE
        } else {
            return MessagePartType.PART_PLAINTEXT
        }
    }

    fun length(): Int {
        return message.length
    }

    fun append(msgPart: String): MessagePart {
        message = "$message$msgPart"
        return this
    }

    override fun toString(): String {
        return when(messagePartType) {
            MessagePartType.PART_UUE -> "[UUE-encoded file ${fileName}]"
            else -> message
        }
    }

    /**
     * Determines if message part contains any line of overquotes
     * per given threshold over plaintext
     */
    fun containsOverquoting(overquotingThreshold: Int): Boolean {
        val messagePartText = message
        // Example: a quoted five-line plaintext part counts as overquoted for thresholds 3 to 5,
        // but not for 2 or 6.
        return messagePartType == MessagePartType.PART_PLAINTEXT && messagePartText.isQuoted()
                && overquotingThreshold in 3..messagePartText.lines().size
    }

    /**
     * Strips overquoting from given part.
     */
    fun deleteOverquoting(overquotingThreshold: Int) {
        if (this.containsOverquoting(overquotingThreshold)) {
            val sb = StringBuilder()
            val messagePartLines = message.lines()

            // Keeps the first overquotingThreshold lines and the last line. Later lines ending in
            // a word, an optional > and dashes are dropped, and each kept line gets a newline.
            messagePartLines.forEachIndexed { idx, line ->
                if (idx < overquotingThreshold
                    || idx == messagePartLines.size - 1
                    || !line.matches(".*\\w+ ?>* ?[-]+$".toRegex())
                )
                    sb.append(line).append("\n")
            }

            message = sb.toString()
        }
    }

    /**
     * Determines whether the part is unquoted.
     */
    fun isUnquoted() = !message.isQuoted()
}

fun String.isQuoted(): Boolean {
    // A line counts as quoted if it starts with optional spaces, up to four letters, digits,
    // dashes or ?, and then one or more >.
    return split('\n').filter { it.isNotEmpty() }
        .any { it.matches(Regex("^( *[a-zA-Z\u0430-\u044f\u0410-\u042f0-9\\-?]{0,4}>+ ?).*")) }
}

fun String.isUUE(): Boolean {
    return matches(Regex(uueStartPattern, setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)))
}

fun String.isEmptyQuotedString(): Boolean {
    return matches(Regex("^( *[a-zA-Z\u0430-\u044f\u0410-\u042f0-9\\-?]{0,4}>+ ?) *\$"))
}

fun String.isSplitString(): Boolean {
    return matches(Regex("^( *[a-zA-Z\u0430-\u044f\u0410-\u042f0-9\\-?]{0,4}>+ ?)--.*")) || isEmptyQuotedString()
}

fun String.containsSplitDemand(): Boolean {
    // Matches the [UUE-encoded label that MessagePart.toString gives to UUE parts.
    return contains("[UUE")
}
