/*
 * Long-backed filter value; its raw and string forms are its decimal text.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.util.Log

class LongFilterValue(val value: Long) : FilterValue {

    override fun toValue(source: Any): FilterValue? {
        try {
            // Parses source's toString, so "42" and 42 both yield 42. Unparsable input is logged
            // and gives null.
            return LongFilterValue(source.toString().toLong())
        } catch (e: NumberFormatException) {
            Log.e("MessageFilter", "${source} is not a long int value")
        }
        return null
    }

    override fun rawValue(): String {
        return value.toString()
    }

    override fun toString(): String {
        return rawValue()
    }
}
