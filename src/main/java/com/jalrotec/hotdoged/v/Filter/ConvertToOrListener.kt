/*
 * Asks the adapter to turn the given tree node into an OR group when the user confirms; Cancel
 * does nothing.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.msg.Filter.FilterType
import com.jalrotec.hotdoged.v.ConfirmationDialog

class ConvertToOrListener(private val adapter: EditFilterAdapter, private val filter: FilterGroupTree) : ConfirmationDialog.OnButtonClickListener {
    override fun onOkPressed() {
        adapter.convertFilter(filter, FilterType.OR)
    }
    override fun onCancelPressed() { }
}
