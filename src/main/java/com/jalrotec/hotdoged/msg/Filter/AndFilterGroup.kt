/*
 * AND node of the filter tree. append adds children, asMutableList flattens the subtree into rows,
 * and both match overloads succeed only when every child matches.
 */
package com.jalrotec.hotdoged.msg.Filter

class AndFilterGroup(val filters: MutableList<FilterGroup>, filterDataPresenter: FilterDataPresenter) :
    AbstractFilter(filterDataPresenter) {
    override fun append(filterGroup: FilterGroup) {
        filters.add(filterGroup)
    }

    /**
     * Depth-first flattening puts this node's row first, then each child's rows with this id as
     * parent; a level-0 group with two leaves gives three rows, with the leaves at level 1.
     */
    override fun asMutableList(parentId: Int?, level: Int): MutableList<FilterGroupTree> {
        val id = generateId()
        return (listOf(
                FilterGroupTree(
                    id,
                    level,
                    this,
                    parentId
                )
        ) + filters.flatMap { it.asMutableList(id, level+1) }).toMutableList()
    }


    /**
     * all() on an empty list is true, so an empty group matches anything.
     */
    override fun match(fields: Map<String, String?>): Boolean {
        return filters.all { it.match(fields) }
    }

    override fun match(testField: String, testValue: String?): Boolean {
        return filters.all { it.match(testField, testValue)}
    }

    override fun toSql(): String {
        return "AND"
    }
}
