package com.jalrotec.hotdoged.v.Filter

/**
 * A private top-level value, so this log tag is visible only in this file.
 */
private val TAG = "EditFilterActivity"
