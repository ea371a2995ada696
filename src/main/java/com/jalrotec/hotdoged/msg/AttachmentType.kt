/*
 * Kinds of attachment: images, rendered as inline markdown images, and everything else.
 */
package com.jalrotec.hotdoged.msg

enum class AttachmentType {
    ATT_IMAGE,
    ATT_BLOB
}
