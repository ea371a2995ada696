/*
 * Uploads pictures off the main thread. Each Uri handed to the task is turned into a file path,
 * sent through an uploader chosen by shareType, and the texts the uploads return are joined with
 * blank lines into one result. Subclasses supply getHostUri, which only the SHARE_UPLOAD branch
 * uses. Failures are stored in error instead of being thrown.
 */
package com.jalrotec.hotdoged.pics

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import com.jalrotec.hotdoged.Utils
import com.jalrotec.hotdoged.export.HotdogedException

abstract class AbstractAsyncPictureUploader(val context: Context,
        val shareType: ShareType): AsyncTask<Uri, Int, String>() {
    protected var result: String? = null
    protected var error: String? = null

    abstract fun getHostUri(): Uri?

    @SuppressLint("LongLogTag")
    override fun doInBackground(vararg params: Uri): String? {
        result = ""

        @Suppress("LoopToCallChain")
        for (u in params) {
            val path: String
            try {
                path = Utils.getPath(context, u)
            } catch (e: HotdogedException) {
                error = "Error getting Uri path: ${e.message}"
                // A path failure stops the whole batch and returns null, dropping uploads already
                // done, while an upload failure only sets error and the loop goes on to the next
                // Uri.
                return null
            }
            try {
                Log.d(UPLOADER_TAG, "URI path conversion from $u to $path")
                val pictureUploader: AbstractPictureUploader = when(shareType) {
                    ShareType.SHARE_UPLOAD -> RSHPictureUploader(path, getHostUri(), 0, true)
                    // SHARE_UUE uploads the path returned by Utils.changeImageSize, not the
                    // original path.
                    ShareType.SHARE_UUE -> UUEPictureUploader(context,
                            Utils.changeImageSize(context, path))
                }
                result += pictureUploader.upload() + "\n\n"
            } catch (e: HotdogedException) {
                error = "Failed to upload one or more images:\n${e.message}"
            }
        }
        // Trimming removes the "\n\n" left after the last upload; with no Uris the result is "".
        result = result?.trim()
        return result
    }
}
