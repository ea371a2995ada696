package com.jalrotec.hotdoged.v.Filter

/**
 * Matches the literal tag the chooser classes pass to Log.
 */
private val TAG = "ValueChooser"
