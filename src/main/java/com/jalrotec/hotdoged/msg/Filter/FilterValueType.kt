/*
 * Enumerates string, long and boolean as filter value kinds.
 */
package com.jalrotec.hotdoged.msg.Filter

enum class FilterValueType {
    STRING,
    LONG,
    BOOLEAN
}
