package com.jalrotec.hotdoged.msg

import android.content.Context

internal var TAG = "MessageBody"

/**
 * Determines common prefix for cache files.
 */
fun determineCachePrefix(
    categoryName: String,
    context: Context,
    msgId: String
): String {
    return "${context.cacheDir ?: "/sdcard"}${categoryName}_${msgId}_"
}
