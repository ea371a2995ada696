package com.jalrotec.hotdoged.pics

/**
 * Available types of uploading IO streams
 */
enum class ShareType {
    /**
     * Resizes the image before encoding, while SHARE_UPLOAD sends the original file.
     */
    SHARE_UUE,
    SHARE_UPLOAD
}
