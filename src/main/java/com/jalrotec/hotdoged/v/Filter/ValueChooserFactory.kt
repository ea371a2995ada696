/*
 * Maps each filter field to the chooser kind that edits its value type and hands the chooser its
 * starting state. Several text fields share the string chooser, the read and starred flags share
 * the boolean chooser, and the tree field gets the tree chooser.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.msg.Filter.FilterField
import com.jalrotec.hotdoged.msg.Filter.FilterRelation
import com.jalrotec.hotdoged.msg.Filter.FilterValue

class ValueChooserFactory {
    companion object {
        fun createChooser(filterField: FilterField,
                          filterRelation: FilterRelation,
                          filterValue: FilterValue?,
                          valueChosenListener: AbstractValueChooser.ValueChosenListener): AbstractValueChooser {
            // The when is used as an expression over the enum, so it must cover every FilterField;
            // adding a field fails compilation until it is mapped here.
            val chooser = when (filterField) {
                FilterField.GROUP_ID -> GroupValueChooser()
                FilterField.FROM_NAME -> StringValueChooser()
                FilterField.TO_NAME -> StringValueChooser()
                FilterField.SUBJECT -> StringValueChooser()
                FilterField.DATE -> DateTimeValueChooser()
                FilterField.MESSAGE_ID -> StringValueChooser()
                FilterField.ARTICLE -> StringValueChooser()
                FilterField.STARRED -> BooleanValueChooser()
                FilterField.READ -> BooleanValueChooser()
                FilterField._ID -> LongValueChooser()
                FilterField.FROM_ADDR -> StringValueChooser()
                FilterField.TO_ADDR -> StringValueChooser()
                FilterField.TREE -> TreeValueChooser()
            }
            chooser.filterValue = filterValue
            chooser.filterField = filterField
            chooser.valueChosenListener = valueChosenListener
            return chooser
        }
    }
}
