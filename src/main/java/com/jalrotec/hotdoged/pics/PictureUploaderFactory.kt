/*
 * Holds the log tag used by the asynchronous picture uploader.
 */
package com.jalrotec.hotdoged.pics

internal val UPLOADER_TAG = "AbstractAsyncPictureUploader"
