/*
 * Callback for a filter row's edit and delete buttons, passing ids and a FilterAdapter.
 */
package com.jalrotec.hotdoged.v.Filter

interface FilterItemButtonClickListener {
    fun buttonEdit(filterId: Int, groupId: Int?, scoreId: Int?, adapter: FilterAdapter)
    fun buttonDelete(filterId: Int, adapter: FilterAdapter)
}
