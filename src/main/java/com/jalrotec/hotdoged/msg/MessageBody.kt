/*
 * Builds a message's display text by replacing each UUE block in the article with a markdown link
 * to its cached file and collecting the Attachments on the way. This runs in the constructor, so
 * sb and attachments are filled once construction returns.
 */
package com.jalrotec.hotdoged.msg

import android.content.Context

/**
 * Determines common prefix for cache files.
 */
fun determineCachePrefix(
    categoryName: String,
    context: Context,
    msgId: String
): String {
    // The category and message id, each followed by an underscore, come after the cache directory,
    // or after /sdcard if that is null.
    return "${context.cacheDir ?: "/sdcard"}${categoryName}_${msgId}_"
}

class MessageBody(
    val context: Context,
    val categoryName: String,
    val msgId: String,
    val article: String,
    val processUue: Boolean = true) {
    val sb: StringBuilder = StringBuilder()
    val attachments = arrayListOf<Attachment>()

    init {
        parse()
    }

    override fun toString(): String {
        return sb.toString()
    }

    private fun parse() {
        if(processUue) {
            var position = 0
            // Non-greedy matching ends each block at the first \nend after its begin line.
            Regex("(begin [\\d]{1,4} (.+?)\\n.+?\\nend)", setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)).findAll(article).forEach {
                val attachment = Attachment(MessagePart(it.groupValues[1]))
                attachments.add(attachment)
                sb.append("${article.substring(position, it.range.first)}${attachment.markdown(context, categoryName, msgId)}\n")
                position = it.range.last+1
            }
            sb.append("${article.substring(position)}")
        } else {
            sb.append("$article")
        }
    }
}
