/*
 * Message fields a Filter tests; toSql uses each lower-cased name as a column.
 */
package com.jalrotec.hotdoged.msg.Filter

enum class FilterField {
    GROUP_ID,
    FROM_NAME,
    TO_NAME,
    SUBJECT,
    DATE,
    MESSAGE_ID,
    ARTICLE,
    STARRED,
    READ,
    _ID,
    FROM_ADDR,
    TO_ADDR,
    TREE
}
