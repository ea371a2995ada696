/*
 * Wraps text as a filter value; toValue stringifies any source, and toString adds quotes.
 */
package com.jalrotec.hotdoged.msg.Filter

class StringFilterValue(val value: String) : FilterValue {
    override fun toValue(source: Any): FilterValue? = StringFilterValue(source.toString())
    override fun rawValue() = value
    override fun toString() = "\"${rawValue()}\""
}
