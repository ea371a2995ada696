/*
 * A filter that accepts every row. Both match overloads return true, it rejects children, and it
 * flattens to a single leaf row.
 */
package com.jalrotec.hotdoged.msg.Filter

class EmptyFilter(filterDataPresenter: FilterDataPresenter) : AbstractFilter(filterDataPresenter) {
    override fun match(fields: Map<String, String?>): Boolean {
        return true
    }

    override fun append(filterGroup: FilterGroup) {
        throw UnsupportedOperationException("Filter cannot be added to Empty filter")
    }


    override fun asMutableList(parentId: Int?, level: Int): MutableList<FilterGroupTree> {
        return mutableListOf(FilterGroupTree(generateId(), level, this, parentId))
    }

    override fun match(testField: String, testValue: String?): Boolean {
        return true
    }

    /**
     * It adds no SQL condition text, unlike Filter, whose fragments always come wrapped in
     * parentheses.
     */
    override fun toSql(): String {
        return ""
    }

}
