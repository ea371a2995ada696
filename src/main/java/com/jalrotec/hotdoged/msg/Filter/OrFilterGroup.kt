/*
 * Combines child filter groups with OR. Matching is true when any child matches, and the tree is
 * flattened in preorder.
 */
package com.jalrotec.hotdoged.msg.Filter

class OrFilterGroup(val filters: MutableList<FilterGroup>, filterDataPresenter: FilterDataPresenter) : AbstractFilter(filterDataPresenter) {
    override fun append(filterGroup: FilterGroup) {
        filters.add(filterGroup)
    }

    override fun asMutableList(parentId: Int?, level: Int): MutableList<FilterGroupTree> {
        val id = generateId()
        val firstItem = FilterGroupTree(id, level, this, parentId)
        // This node comes first, then each child's subtree in list order, one level deeper and
        // parented to this node's id.
        val result = mutableListOf(firstItem)
        filters.forEach {
            result.addAll(it.asMutableList(id, level + 1))
        }
        return result
    }

    /**
     * True as soon as any filter matches the fields; no filters gives false.
     */
    override fun match(fields: Map<String, String?>): Boolean {
        return filters.any { it.match(fields) }
    }

    /**
     * Stops at the first child that matches; an empty list gives false.
     */
    override fun match(testField: String, testValue: String?): Boolean {
        filters.forEach {
            if (it.match(testField, testValue)) return true
        }
        return false
    }

    /**
     * Returns only the keyword, without any SQL from the children.
     */
    override fun toSql() = "OR"
}
