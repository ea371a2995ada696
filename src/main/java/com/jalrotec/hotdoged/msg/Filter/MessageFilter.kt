package com.jalrotec.hotdoged.msg.Filter

import android.net.Uri

private const val TAG = "MessageFilter"

/**
 * Filters table in the same provider authority that serves category items.
 */
val filtersUri: Uri = Uri.parse("content://com.jalrotec.hotdoged.provider/filters")!!
