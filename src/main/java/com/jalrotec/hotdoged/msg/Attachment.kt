/*
 * Turns a message part into a markdown link to a cached file that holds its content. markdown()
 * calls getCachedUri, which builds the path and checks that it stays inside the cache folder. Only
 * if no file exists there yet does it have saveToFile write the part, either UUE-decoded or raw.
 */
package com.jalrotec.hotdoged.msg

import android.content.Context
import android.net.Uri
import android.util.Log
import com.jalrotec.hotdoged.export.uue.UUDecoder
import com.jalrotec.hotdoged.pics.isUrlPicture
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Attachment(val messagePart: MessagePart) {
    /**
     * Computed on first use: only a UUE part whose file name parses as a picture URL is an image,
     * and anything else is a blob.
     */
    val attachmentType: AttachmentType by lazy {
        when(messagePart.messagePartType) {
            MessagePartType.PART_UUE -> {
                if(Uri.parse(messagePart.fileName).isUrlPicture()) {
                    AttachmentType.ATT_IMAGE
                } else {
                    AttachmentType.ATT_BLOB
                }
            }
            else -> AttachmentType.ATT_BLOB
        }
    }

    fun description(): String {
        return "[$attachmentType: ${messagePart}]"
    }

    override fun toString(): String {
        return "${description()}: ${messagePart.message}"
    }

    fun markdown(context: Context, categoryName: String, msgId: String): String {
        return when(attachmentType) {
            // MessagePart.toString already brackets UUE parts, so this yields markdown image
            // syntax; blobs differ only by lacking the leading !.
            AttachmentType.ATT_IMAGE -> "!${messagePart}(${getCachedUri(context, categoryName, msgId)})"
            AttachmentType.ATT_BLOB -> {
                "${messagePart}(${getCachedUri(context, categoryName, msgId)})"
            }
        }
    }

    private fun getCachedUri(context: Context, categoryName: String, msgId: String): Uri? {
        val prefix = determineCachePrefix(categoryName, context, msgId)
        val f = File("${prefix}${messagePart.fileName}")
        Log.d(TAG, "Generated cache file name: ${f.absoluteFile}")
        // Example: prefix /c/n_1_ and name x/../../y give /c/n_1_x/../../y, which is canonically
        // /y and outside /c/, so null is returned before anything is written.
        if(!isInsideFolderOf(prefix, f)) {
            Log.e(TAG, "Cache file name points outside cache folder: ${f.absoluteFile}")
            return null
        }
        // An existing file is taken as a finished copy, which is why saveToFile deletes its output
        // on failure.
        if(!f.exists()) {
            Log.d(TAG, "Caching to file: ${f.absoluteFile}")
            if(!saveToFile(f)) {
                return null
            }
        } else {
            Log.d(TAG, "File already exists, not caching: ${f.absoluteFile}")
        }
        return Uri.parse("file://${f.absolutePath}")
    }

    private fun isInsideFolderOf(prefix: String, f: File): Boolean {
        return try {
            val base = File(prefix).absoluteFile.parentFile ?: return false
            // Canonical paths resolve .. segments, and the trailing separator stops a sibling
            // folder like /c2 from matching /c.
            val basePath = base.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
            f.canonicalPath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Returns true once the part is written; any IOException or decode error removes the file and
     * returns false.
     */
    private fun saveToFile(f: File): Boolean {
        try {
            FileOutputStream(f).use { fos ->
                when(messagePart.messagePartType) {
                    MessagePartType.PART_UUE -> {
                        val uud = UUDecoder()
                        try {
                            uud.decodeBuffer(ByteArrayInputStream(messagePart.message.toByteArray()), fos)
                        } catch (e: Exception) {
                            // A partly written file would be taken as the cached attachment later
                            Log.e(TAG, "Failed to decode ${f.absoluteFile}: ${e.message}")
                            f.delete()
                            return false
                        }
                    }
                    MessagePartType.PART_PLAINTEXT -> {
                        fos.write(messagePart.message.toByteArray())
                    }
                }
            }
        } catch(e: IOException) {
            Log.e(TAG, "Failed to save file ${f.absoluteFile}: ${e.message}")
            f.delete()
            return false
        }
        return true
    }
}
