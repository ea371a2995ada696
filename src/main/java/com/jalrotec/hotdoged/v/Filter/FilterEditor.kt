/*
 * Replaces the value of an existing filter node. When the value chooser reports a value,
 * valueChosen builds a fresh Filter that keeps the old field and relation, takes the new value,
 * and puts it in the adapter at the same position.
 */
package com.jalrotec.hotdoged.v.Filter

import android.util.Log

import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.msg.Filter.Filter
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.msg.Filter.FilterValue

class FilterEditor(val filterGroupTree: FilterGroupTree, val position: Int, val adapter: EditFilterAdapter, val filterDataPresenter: FilterDataPresenter) : AbstractValueChooser.ValueChosenListener {

    override fun valueChosen(filterValue: FilterValue?) {
        // Only plain Filter nodes can be edited
        if (filterGroupTree.filterGroup !is Filter) {
            // Any node that is not a plain Filter throws here instead of being edited.
            throw HotdogedException("Edit of " + filterGroupTree.filterGroup.javaClass.name + " is not supported")
        }
        val filter = filterGroupTree.filterGroup as Filter

        Log.d(TAG, "Value chosen: $filterGroupTree, $position, ${filter.field}, ${filter.relation}, $filterValue")
        // A null value throws at !!, and the old node is swapped for a new object rather than
        // changed in place.
        adapter.editGroup(position, Filter(filter.field, filter.relation, filterValue!!, filterDataPresenter))
    }
}
