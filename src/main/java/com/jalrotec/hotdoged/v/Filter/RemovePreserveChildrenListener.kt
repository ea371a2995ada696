/*
 * Dissolves the given group into its parent, keeping its contents, when the user confirms; Cancel
 * does nothing.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.v.ConfirmationDialog

class RemovePreserveChildrenListener(private val adapter: EditFilterAdapter, private val filter: FilterGroupTree) : ConfirmationDialog.OnButtonClickListener {
    override fun onOkPressed() {
        adapter.removePreserveChildren(filter)
    }
    override fun onCancelPressed() { }
}
