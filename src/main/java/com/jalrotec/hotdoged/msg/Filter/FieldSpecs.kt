/*
 * Static lookup tables give each FilterField a value type, and each value type the relations a
 * filter on it may use. A field's allowed relations therefore come from looking it up in
 * fieldTypes and then looking that type up in typeRelations. fieldTypeNames turns the same keys
 * into display labels.
 */
package com.jalrotec.hotdoged.msg.Filter

import com.jalrotec.hotdoged.v.text.TextConverter

class FieldSpecs {
    companion object {
        /**
         * Covers all thirteen FilterField constants in enum order. DATE is typed LONG, so dates
         * compare as numbers. A field left out here would give null from fieldTypes[field].
         */
        val fieldTypes:  Map<FilterField, FilterValueType> = mapOf(
            Pair(FilterField.GROUP_ID, FilterValueType.LONG),
            Pair(FilterField.FROM_NAME, FilterValueType.STRING),
            Pair(FilterField.TO_NAME, FilterValueType.STRING),
            Pair(FilterField.SUBJECT, FilterValueType.STRING),
            Pair(FilterField.DATE, FilterValueType.LONG),
            Pair(FilterField.MESSAGE_ID, FilterValueType.STRING),
            Pair(FilterField.ARTICLE, FilterValueType.STRING),
            Pair(FilterField.STARRED, FilterValueType.BOOLEAN),
            Pair(FilterField.READ, FilterValueType.BOOLEAN),
            Pair(FilterField._ID, FilterValueType.LONG),
            Pair(FilterField.FROM_ADDR, FilterValueType.STRING),
            Pair(FilterField.TO_ADDR, FilterValueType.STRING),
            Pair(FilterField.TREE, FilterValueType.LONG)
        )

        /**
         * Numbers get equality and ordering, and booleans get only equality. Strings get equality
         * and substring, prefix and suffix tests, each in a case-sensitive and a case-insensitive
         * form. Filter.toSql has a branch for every relation listed here.
         */
        val typeRelations: Map<FilterValueType, Array<FilterRelation>> = mapOf(
            Pair(FilterValueType.LONG, arrayOf(
                FilterRelation.EQUALS,
                FilterRelation.NOT_EQUALS,
                FilterRelation.MORE,
                FilterRelation.MORE_OR_EQUALS,
                FilterRelation.LESS,
                FilterRelation.LESS_OR_EQUALS
                )
            ),

            Pair(FilterValueType.BOOLEAN, arrayOf(
                FilterRelation.EQUALS,
                FilterRelation.NOT_EQUALS)
            ),

            Pair(FilterValueType.STRING, arrayOf(
                FilterRelation.EQUALS,
                FilterRelation.NOT_EQUALS,
                FilterRelation.CONTAINS,
                FilterRelation.NOT_CONTAINS,
                FilterRelation.BEGINS_WITH,
                FilterRelation.ENDS_WITH,
                FilterRelation.EQUALS_CASE_INSENSITIVE,
                FilterRelation.NOT_EQUALS_CASE_INSENSITIVE,
                FilterRelation.CONTAINS_CASE_INSENSITIVE,
                FilterRelation.NOT_CONTAINS_CASE_INSENSITIVE,
                FilterRelation.BEGINS_WITH_CASE_INSENSITIVE,
                FilterRelation.ENDS_WITH_CASE_INSENSITIVE)
            )
        )

        /**
         * The labels come in the same order as fieldTypes' keys, because mapOf keeps insertion
         * order, so index i here matches the i-th key.
         */
        fun fieldTypeNames(): List<String> {
            return fieldTypes.keys.map { TextConverter.variableNameToText(it.name) }
        }
    }
}
