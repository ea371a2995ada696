/*
 * Filter value whose raw and string forms are the text "null".
 */
package com.jalrotec.hotdoged.msg.Filter

class NullFilterValue(): FilterValue {
    /**
     * Converting any source gives null.
     */
    override fun toValue(source: Any): FilterValue? = null

    override fun rawValue() = "null"

    override fun toString() = rawValue()
}
