/*
 * Edits a filter value as plain text through one field found in the inflated layout; values go in
 * as raw text and come back as string values.
 */
package com.jalrotec.hotdoged.v.Filter

import android.view.View
import android.widget.EditText
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.StringFilterValue

open class StringValueChooser : AbstractValueChooser() {

    protected var editTextValue: EditText? = null

    override fun getLayout(): Int = R.layout.value_chooser_string

    override fun initChooserComponents() {
        // Must run before setValue or getValue, which assert the field is non-null.
        editTextValue = chooserLayout!!.findViewById<View>(R.id.editTextValue) as EditText
    }

    override fun getDefaultValue(): FilterValue {
        return StringFilterValue("")
    }

    override fun setValue(filterValue: FilterValue) {
        editTextValue!!.setText(filterValue.rawValue())
    }

    override fun getValue(): FilterValue {
        return StringFilterValue(editTextValue!!.text.toString())
    }
}
