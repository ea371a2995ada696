/*
 * Supplies the display side of filters: a group's representation, which may throw
 * HotdogedException, plus readable field names and values.
 */
package com.jalrotec.hotdoged.msg.Filter

import com.jalrotec.hotdoged.export.HotdogedException

interface FilterDataPresenter {
    @Throws(HotdogedException::class)
    fun getFilterRepresentation(filterGroup: FilterGroup) : FilterRepresentation
    fun getHumanReadableFieldName(filterGroup: Filter) : String
    fun getHumanReadableStringValue(value: FilterValue) : String
}
