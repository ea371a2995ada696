/*
 * Flattens one node of a filter tree into a row-shaped object and inserts it into the filters
 * table. The secondary constructors map each node kind to a FilterType. Expressions keep their
 * field, relation and value, while AND, OR and NOT nodes carry only their type and parent id, so
 * nesting is expressed through parentFilter. parseFieldValue turns stored text plus its type back
 * into a FilterValue.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * Representation of logical grouping.
 */
open class SimpleFilterGroup(
    var groupId: Int? = null,
    var name: String? = null,
    var description: String? = null,
    var filterType: FilterType,
    var parentFilter: Int? = null,
    var field: FilterField? = null,
    var filterRelation: FilterRelation? = null,
    var fieldValue: FilterValue? = null,

) {
    constructor(filter: Filter, parent: Int? = null, name: String? = null) : this(
        null,
        name,
        null,
        FilterType.EXPRESSION,
        parent,
        filter.field,
        filter.relation,
        filter.value,
    )

    constructor(filter: AndFilterGroup, parent: Int? = null, name: String? = null) : this(
        null,
        name,
        null,
        FilterType.AND,
        parent,
        null,
        null,
        null,
    )

    constructor(filter: OrFilterGroup, parent: Int? = null, name: String? = null) : this(
        null,
        name,
        null,
        FilterType.OR,
        parent,
        null,
        null,
        null,
    )

    constructor(filter: NotFilter, parent: Int? = null, name: String? = null) : this(
        null,
        name,
        null,
        FilterType.NOT,
        parent,
        null, null, null,
    )

    /**
     * Set once from the constructor's fieldValue; assigning fieldValue later leaves this
     * unchanged.
     */
    var fieldValueType: FilterValueType? = findFieldValueType(fieldValue)


    fun parseFieldValue(value: String?, type: FilterValueType?): FilterValue {
        return when (type) {
            null -> NullFilterValue()
            // A null value becomes 0; non-numeric text makes toLong throw NumberFormatException.
            FilterValueType.LONG -> LongFilterValue(value?.toLong() ?: 0)
            FilterValueType.STRING -> StringFilterValue(value ?: "")
            // Only "1" or "true", after trimming and in any case, give true; null and any other
            // text give false.
            FilterValueType.BOOLEAN -> BooleanFilterValue(
                when (value?.trim()?.toLowerCase() ?: "0") {
                    "1", "true" -> true
                    else -> false
                }
            )
        }
    }

    fun saveToDB(context: Context, groupId: Int? = null, filterId: Int? = null): Uri {
        // Replaces the stored groupId with the argument, which becomes null when none is passed.
        this.groupId = groupId
        val cv = ContentValues()
        // Null properties are left out of the row, and enums are stored by their ordinal, so
        // reordering an enum changes how existing rows read back.
        filterId?.let { cv.put("_id", it) }
        groupId?.let { cv.put("group_id", it) }
        name?.let { cv.put("name", it) }
        description?.let { cv.put("description", it) }
        parentFilter?.let { cv.put("parent_filter", it) }
        cv.put("filter_type", filterType.ordinal)
        field?.let { cv.put("field", it.ordinal) }
        filterRelation?.let { cv.put("filter_relation", it.ordinal) }
        fieldValue?.let { cv.put("field_value", it.rawValue()) }
        fieldValueType?.let { cv.put("field_value_type", it.ordinal) }

        return context.contentResolver.insert(filtersUri, cv)
    }

    fun findFieldValueType(fieldValue: FilterValue?) = when (fieldValue) {
        is StringFilterValue -> FilterValueType.STRING
        is LongFilterValue -> FilterValueType.LONG
        is BooleanFilterValue -> FilterValueType.BOOLEAN
        else -> null
    }
}
