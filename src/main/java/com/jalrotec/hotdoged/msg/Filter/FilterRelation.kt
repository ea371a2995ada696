/*
 * Lists the comparisons FilterMatcher dispatches on; every relation except the four numeric ones
 * has a case-insensitive twin.
 */
package com.jalrotec.hotdoged.msg.Filter

enum class FilterRelation {
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    NOT_CONTAINS,
    BEGINS_WITH,
    ENDS_WITH,
    MORE,
    LESS,
    MORE_OR_EQUALS,
    LESS_OR_EQUALS,
    EQUALS_CASE_INSENSITIVE,
    NOT_EQUALS_CASE_INSENSITIVE,
    CONTAINS_CASE_INSENSITIVE,
    NOT_CONTAINS_CASE_INSENSITIVE,
    BEGINS_WITH_CASE_INSENSITIVE,
    ENDS_WITH_CASE_INSENSITIVE,
}
