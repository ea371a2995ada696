/*
 * Collects a new filter condition in two steps. fieldChosen records the field and relation and
 * opens a value chooser with this object as its listener. valueChosen then combines all three into
 * a Filter, wrapping it in NotFilter when invertFilter is set, and inserts it into the adapter.
 * The two fields carry state between the callbacks, so fieldChosen must run first.
 */
package com.jalrotec.hotdoged.v.Filter

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.jalrotec.hotdoged.msg.Filter.Filter
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.FilterField
import com.jalrotec.hotdoged.msg.Filter.FilterGroup
import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.msg.Filter.FilterRelation
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.NotFilter

class FilterAdder(val appCompatActivity: AppCompatActivity, val filter: FilterGroupTree, val position: Int, val adapter: EditFilterAdapter, val invertFilter: Boolean, val filterDataPresenter: FilterDataPresenter, val arguments: Bundle?) : FieldAndRelationChooserDialog.FieldChosenListener, AbstractValueChooser.ValueChosenListener {
    /**
     * Both stay null until fieldChosen runs, and valueChosen dereferences them with !!, so calling
     * valueChosen first throws; a null filterValue throws the same way.
     */
    var filterField: FilterField? = null
    var filterRelation: FilterRelation? = null

    override fun valueChosen(filterValue: FilterValue?) {
        Log.d(TAG, "Value (inverted: $invertFilter) chosen: $filter, $position, $filterField, $filterRelation, $filterValue")
        val newFilter: FilterGroup = if (invertFilter) {
            val group = Filter(filterField!!, filterRelation!!, filterValue!!, filterDataPresenter)
            NotFilter(group, filterDataPresenter)
        } else {
            Filter(filterField!!, filterRelation!!, filterValue!!, filterDataPresenter)
        }
        // The new node goes in at position, one level deeper than filter, and is handed filter.id.
        adapter.addGroup(position, newFilter, filter.level + 1, filter.id)

    }

    override fun fieldChosen(filterField: FilterField, filterRelation: FilterRelation) {
        Log.d(TAG, "Filter (inverted: $invertFilter) chosen: $filter, $position, $filterField, $filterRelation, passing arguments: $arguments")
        this.filterField = filterField
        this.filterRelation = filterRelation
        val valueChooserDialog = ValueChooserFactory.createChooser(filterField, filterRelation, null, this)
        try {
            // The Bundle this adder was built with is passed unchanged to the value dialog.
            valueChooserDialog.arguments = arguments
            valueChooserDialog.show(appCompatActivity.supportFragmentManager, "editValue")
        } catch (e: Exception) {
            Log.e(TAG, "Android bug: " + e.message)
            Toast.makeText(appCompatActivity, "Please reopen the dialog, it's an android bug", Toast.LENGTH_LONG).show()
        }

    }
}
