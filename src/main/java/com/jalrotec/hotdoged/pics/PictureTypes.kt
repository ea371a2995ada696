package com.jalrotec.hotdoged.pics

enum class PictureTypes {
    /**
     * Returned for empty strings and any URL not matched otherwise.
     */
    PIC_NONE,
    PIC_YOUTUBE, // YouTube video URL
    PIC_DIRECT, // Direct image URL
    PIC_YANDEX_FOTO // URL of Yandex.Fotki page
}
