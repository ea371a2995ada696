/*
 * Boolean filter value rendered as "1" or "0"; toValue returns a new instance instead of changing
 * this one.
 */
package com.jalrotec.hotdoged.msg.Filter

class BooleanFilterValue(val value:Boolean): FilterValue {
    override fun toValue(source:Any): FilterValue {
        return if (source is Boolean)
            BooleanFilterValue(source)
        else
            BooleanFilterValue(source.toString().toBoolean())
    }


    override fun rawValue(): String {
        return if (value) "1" else "0"
    }


    override fun toString(): String {
        return rawValue()
    }
}
