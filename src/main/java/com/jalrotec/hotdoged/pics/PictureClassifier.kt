/*
 * Sorts a link string into a PictureTypes value and, for direct images and YouTube videos, works
 * out the URL of an image to show. The checks run in order (empty string, image file name, YouTube
 * host with a video ID, Yandex Fotki "/view/" page) and the first match wins. The Uri is parsed
 * once, on first use.
 */
package com.jalrotec.hotdoged.pics

import android.net.Uri
import android.util.Log
import com.jalrotec.hotdoged.export.Utils

class PictureClassifier(val urlString: String) {
    private val url: Uri by lazy { Uri.parse(urlString) }


    fun getPictureType() = when {
        urlString.isEmpty() -> PictureTypes.PIC_NONE
        url.isUrlPicture() -> PictureTypes.PIC_DIRECT
        isYouTubeVideo(url) -> PictureTypes.PIC_YOUTUBE
        url.host.equals("fotki.yandex.ru", true) && url.path.contains("/view/", true)
            -> PictureTypes.PIC_YANDEX_FOTO
        else -> PictureTypes.PIC_NONE
    }

    /**
     * Determine whether a given url is a YouTube video URL and get a video Id if so
     */
    private fun isYouTubeVideo(url: Uri): Boolean {
        url.host?.let {
            if (it.equals("youtube.com", true)
                || it.equals("www.youtube.com", true)
                || it.equals("youtu.be", true)
            ) {
                Log.d(TAG, "Video ID = ${getYouTubeVId()}")
                // A YouTube host without a findable video ID is not treated as a video.
                return getYouTubeVId() != null
            }
        }
        return false
    }

    /**
     * Get an ID of the given YouTube video
     */
    fun getYouTubeVId() =
            if (url.host.equals("youtu.be", true))
                url.lastPathSegment
            else if (url.path?.equals("/watch", true) == true)
                url.getQueryParameter("v")
            else
                null

    fun getDirectPictureUrl(): String? {
        return when (getPictureType()) {
            PictureTypes.PIC_DIRECT -> urlString
            PictureTypes.PIC_YOUTUBE -> String.format(YOUTUBE_URL, getYouTubeVId())
            // Yandex pages get no direct URL, so callers store a null pictureUrl.
            PictureTypes.PIC_YANDEX_FOTO -> null
            PictureTypes.PIC_NONE -> null
        }
    }

    private fun fetch(urlString: String): String =
        try {
            Utils.getHttpRequest(urlString)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to fetch URL $urlString: ${e.message}")
            ""
        }
}
