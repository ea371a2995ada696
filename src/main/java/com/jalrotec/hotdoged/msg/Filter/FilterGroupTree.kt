/*
 * One flattened tree row, linking a filter node to its depth and its parent's id.
 */
package com.jalrotec.hotdoged.msg.Filter

data class FilterGroupTree(
    val id: Int,
    var level: Int,
    val filterGroup: FilterGroup,
    var parentId: Int? = null
) {
    override fun toString(): String {
        return "[$level][$id]($filterGroup) -> [$parentId]\n"
    }
}
