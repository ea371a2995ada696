/*
 * Edits a true/false filter value through a single checkbox, with false as the default value.
 */
package com.jalrotec.hotdoged.v.Filter

import android.view.View
import android.widget.CheckBox

import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.BooleanFilterValue
import com.jalrotec.hotdoged.msg.Filter.FilterValue

class BooleanValueChooser() : AbstractValueChooser() {
    private var checkBoxValue: CheckBox? = null

    override fun getDefaultValue(): FilterValue {
        return BooleanFilterValue(false)
    }

    override fun initChooserComponents() {
        // Must run before setValue or getValue, since both dereference checkBoxValue with !!.
        checkBoxValue = chooserLayout!!.findViewById<View>(R.id.checkBoxValue) as CheckBox
    }

    override fun setValue(filterValue: FilterValue) {
        // Any value that is not a BooleanFilterValue throws ClassCastException here.
        checkBoxValue!!.isChecked = (filterValue as BooleanFilterValue).value
    }

    override fun getValue(): FilterValue {
        return BooleanFilterValue(checkBoxValue!!.isChecked)
    }

    override fun getLayout(): Int {
        return R.layout.value_chooser_boolean
    }
}
