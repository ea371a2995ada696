/*
 * Holds shared constants and a check for image file names in a Uri.
 */
package com.jalrotec.hotdoged.pics

import android.net.Uri

internal val TAG = "PictureClassifier"

internal val YOUTUBE_URL = "http://i.ytimg.com/vi/%s/0.jpg"
private val RE_YANDEX_FOTO = """.*\<link rel=\"image_src\" *type=\"image\/jpeg\" *href=\"(.*?)\""""

fun Uri.isUrlPicture(): Boolean {
        // Case-insensitive, with an optional ":small", ":medium" or ":large" suffix, e.g.
        // "a.JPG:large"; a Uri with no last segment gives false.
        val regex = Regex("""(?i).*\.(png|gif|jpg|jpeg)(:(small|medium|large))?""")
        return this.lastPathSegment?.let { url -> regex.matches(url) } ?: false
    }
