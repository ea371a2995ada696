/*
 * Turns filter-tree nodes into display text. Each node becomes a FilterRepresentation holding its
 * class name plus field, relation and value strings. Logical groups show only their operator, and
 * empty nodes show the EMPTY marker. Subclasses can override unknownFilterRepresentation for node
 * types not matched here.
 */
package com.jalrotec.hotdoged.msg.Filter

open class SimpleFilterDataPresenter : FilterDataPresenter {
    companion object {
        val EMPTY = "Empty"
    }
    /**
     * String values are shown raw, without the quotes that StringFilterValue.toString adds; all
     * other values use toString.
     */
    override fun getHumanReadableStringValue(value: FilterValue): String {
        return when(value) {
            is LongFilterValue -> value.toString()
            is BooleanFilterValue -> value.toString()
            is StringFilterValue -> value.rawValue()
            else -> value.toString()
        }
    }

    override fun getHumanReadableFieldName(filterGroup: Filter): String {
        // For example, an enum name "some_field" becomes "SOME FIELD".
        return filterGroup.field.name.replace('_', ' ').toUpperCase()
    }

    override fun getFilterRepresentation(filterGroup: FilterGroup): FilterRepresentation {
        return when(filterGroup) {
            is Filter -> FilterRepresentation(filterGroup::class.simpleName ?: "null", getHumanReadableFieldName(filterGroup), filterGroup.relation.name, getHumanReadableStringValue(filterGroup.value))
            is EmptyFilter -> FilterRepresentation(filterGroup::class.simpleName ?: "null", EMPTY, EMPTY, EMPTY)
            is NotFilter -> FilterRepresentation(filterGroup::class.simpleName ?: "null", "NOT", "", "")
            is AndFilterGroup -> FilterRepresentation(filterGroup::class.simpleName ?: "null", "AND", "", "")
            is OrFilterGroup -> FilterRepresentation(filterGroup::class.simpleName ?: "null", "OR", "", "")
            else -> unknownFilterRepresentation()
        }
    }

    open fun unknownFilterRepresentation(): FilterRepresentation {
        return FilterRepresentation("UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN")
    }
}
