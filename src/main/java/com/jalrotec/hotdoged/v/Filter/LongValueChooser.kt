/*
 * Reads the typed text as a Long, so "42" gives LongFilterValue(42).
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.LongFilterValue

class LongValueChooser : StringValueChooser() {
    override fun getDefaultValue(): FilterValue = LongFilterValue(0L)

    override fun getValue(): FilterValue {
        val s = editTextValue!!.text.toString()
        // Blank or non-numeric text such as "4a" becomes IllegalArgumentException("Not a number").
        try {
            return LongFilterValue(s.toLong())
        } catch (e:Exception) {
            throw IllegalArgumentException("Not a number")
        }
    }

    override fun getLayout() = R.layout.value_chooser_string
}
