/*
 * Defines the two kinds of message part: plain text and a UUE block.
 */
package com.jalrotec.hotdoged.msg

enum class MessagePartType {
    PART_PLAINTEXT,
    PART_UUE,
}
