package com.jalrotec.hotdoged.pics

/**
 * @param pictureUrl holds a direct URL to the picture, e.g. the source <img> URI
 * @param spanUrl holds an original URI of the image being processed.
 *        Can be a direct image URI, a YouTube link or any HTML hyperlink
 */
data class PictureUrlPair(val pictureUrl: String?, val spanUrl: String?)
