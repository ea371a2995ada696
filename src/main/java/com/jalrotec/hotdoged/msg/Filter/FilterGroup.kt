/*
 * The common contract for filter nodes: testing field maps, rendering SQL and flattening into
 * FilterGroupTree rows.
 */
package com.jalrotec.hotdoged.msg.Filter

private const val TAG = "FilterGroup"

interface FilterGroup  {
    fun match(fields: Map<String, String?>): Boolean
    fun match(testField: String, testValue: String?): Boolean
    fun append(filterGroup: FilterGroup)
    fun toSql(): String
    override fun toString(): String
    fun generateId() : Int {
        return hashCode()
    }
    /**
     * The defaults mark the root: no parent and level zero.
     */
    fun asMutableList(parentId: Int? = null, level: Int = 0) : MutableList<FilterGroupTree>


}
