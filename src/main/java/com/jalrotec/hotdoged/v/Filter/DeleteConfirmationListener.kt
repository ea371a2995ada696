/*
 * Deletes the row at the given adapter position when the user confirms; Cancel does nothing.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.v.ConfirmationDialog

class DeleteConfirmationListener(private val adapter: EditFilterAdapter, private val position: Int) : ConfirmationDialog.OnButtonClickListener {
    override fun onOkPressed() {
        adapter.delete(position)
    }
    override fun onCancelPressed() { }
}
