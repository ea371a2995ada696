/*
 * Base class for filter tree nodes that renders a node as readable text. toString asks the shared
 * FilterDataPresenter for the node's field name and value, then builds a relation expression for a
 * Filter leaf or returns a fixed keyword for NOT, AND and OR nodes.
 */
package com.jalrotec.hotdoged.msg.Filter

abstract class AbstractFilter(var filterDataPresenter: FilterDataPresenter) : FilterGroup {
    /**
     * The value is always wrapped in single quotes, and the case-insensitive relations add a
     * suffix; for example field "from" with CONTAINS and "Bob" gives from contains 'Bob'.
     */
    private fun filterAsString(fieldName: String, filterRelation: FilterRelation, stringValue: String): String {
        return when (filterRelation) {
            FilterRelation.EQUALS -> "$fieldName = '$stringValue'"
            FilterRelation.NOT_EQUALS -> "$fieldName <> '$stringValue'"
            FilterRelation.CONTAINS -> "$fieldName contains '$stringValue'"
            FilterRelation.NOT_CONTAINS -> "$fieldName not contains '$stringValue'"
            FilterRelation.BEGINS_WITH -> "$fieldName begins with '$stringValue'"
            FilterRelation.ENDS_WITH -> "$fieldName ends with '$stringValue'"
            FilterRelation.MORE -> "$fieldName > '$stringValue'"
            FilterRelation.LESS -> "$fieldName < '$stringValue'"
            FilterRelation.MORE_OR_EQUALS -> "$fieldName >= '$stringValue'"
            FilterRelation.LESS_OR_EQUALS -> "$fieldName <= '$stringValue'"
            FilterRelation.EQUALS_CASE_INSENSITIVE -> "$fieldName = '$stringValue' case insensitive"
            FilterRelation.NOT_EQUALS_CASE_INSENSITIVE -> "$fieldName <> '$stringValue' case insensitive"
            FilterRelation.CONTAINS_CASE_INSENSITIVE -> "$fieldName contains '$stringValue' case insensitive"
            FilterRelation.NOT_CONTAINS_CASE_INSENSITIVE -> "$fieldName not contains '$stringValue' case insensitive"
            FilterRelation.BEGINS_WITH_CASE_INSENSITIVE -> "$fieldName begins with '$stringValue' case insensitive"
            FilterRelation.ENDS_WITH_CASE_INSENSITIVE -> "$fieldName ends with '$stringValue' case insensitive"
        }
    }

    override fun toString(): String {
        // The presenter is called for every node kind, though only the Filter branch uses the
        // values; destructuring keeps the second and fourth components.
        val (_, field, _, value) = filterDataPresenter.getFilterRepresentation(this)
        return when (this) {
            is Filter -> filterAsString(field, relation, value)

            is NotFilter -> "NOT"

            is AndFilterGroup -> "AND"

            is OrFilterGroup -> "OR"
            else -> "UNKNOWN"
        }
    }

}
