/*
 * Callback for the add, edit and delete buttons on a filter tree row; each call gets the row's
 * node, its position and the adapter to update.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree

interface FilterContentsItemButtonClickListener {
    fun buttonAdd(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter)
    fun buttonEdit(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter)
    fun buttonDelete(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter)
}
