/*
 * Negates one child filter group. Both match overloads invert the child's result, and the SQL form
 * puts "not" before the child's SQL, which is built through a MessageFilter with EMPTY_NAME.
 */
package com.jalrotec.hotdoged.msg.Filter

class NotFilter(var filter: FilterGroup, filterDataPresenter: FilterDataPresenter) : AbstractFilter(filterDataPresenter) {
    override fun append(filterGroup: FilterGroup) {
        // Replaces the child instead of adding one, so only the last appended group is kept.
        filter = filterGroup
    }

    override fun asMutableList(parentId: Int?, level: Int): MutableList<FilterGroupTree> {
        val id = generateId()
        val firstItem = FilterGroupTree(id, level, this, parentId)
        // This node comes first under a new id, followed by the child's subtree one level deeper
        // with that id as its parent.
        return (listOf(firstItem) + filter.asMutableList(id, level + 1)).toMutableList()
    }

    /**
     * False if the child matches the fields.
     */
    override fun match(fields: Map<String, String?>): Boolean {
        return !filter.match(fields)
    }

    override fun match(testField: String, testValue: String?): Boolean {
        return !filter.match(testField, testValue)
    }

    override fun toSql(): String {
        return "not ${MessageFilter(filter, MessageFilter.Names.EMPTY_NAME, filterDataPresenter).toSql()}"
    }
}
