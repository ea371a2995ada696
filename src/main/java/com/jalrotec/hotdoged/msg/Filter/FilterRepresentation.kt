/*
 * Carries a filter's type, field, relation and value as display strings.
 */
package com.jalrotec.hotdoged.msg.Filter

data class FilterRepresentation(
    val filterType: String,
    val fieldName: String,
    val filterRelation: String,
    val filterValue: String
)
