/*
 * Evaluates one comparison between a field value and a filter's test value, chosen by the
 * relation: equality and substring, prefix or suffix tests, either exact-case or with ignoreCase
 * set to true, plus numeric ordering. It keeps no state, so callers can use it directly.
 */
package com.jalrotec.hotdoged.msg.Filter

object FilterMatcher {
    fun match(value: String, relation: FilterRelation, testValue: String): Boolean {
        return when (relation) {
            FilterRelation.EQUALS -> value == testValue
            FilterRelation.NOT_EQUALS -> value != testValue
            FilterRelation.CONTAINS -> value.contains(testValue)
            FilterRelation.NOT_CONTAINS -> !value.contains(testValue)
            FilterRelation.BEGINS_WITH -> value.startsWith(testValue)
            FilterRelation.ENDS_WITH -> value.endsWith(testValue)
            // The four ordering relations parse both sides with toLong, so non-numeric text throws
            // NumberFormatException. "10" MORE "9" is true here, where a plain string comparison
            // would give false.
            FilterRelation.MORE -> value.toLong() > testValue.toLong()
            FilterRelation.LESS -> value.toLong() < testValue.toLong()
            FilterRelation.MORE_OR_EQUALS -> value.toLong() >= testValue.toLong()
            FilterRelation.LESS_OR_EQUALS -> value.toLong() <= testValue.toLong()
            FilterRelation.EQUALS_CASE_INSENSITIVE -> value.equals(testValue, true)
            FilterRelation.NOT_EQUALS_CASE_INSENSITIVE -> !value.equals(testValue, true)
            FilterRelation.CONTAINS_CASE_INSENSITIVE -> value.contains(testValue, true)
            FilterRelation.NOT_CONTAINS_CASE_INSENSITIVE -> !value.contains(testValue, true)
            FilterRelation.BEGINS_WITH_CASE_INSENSITIVE -> value.startsWith(testValue, true)
            FilterRelation.ENDS_WITH_CASE_INSENSITIVE -> value.endsWith(testValue, true)
            else -> throw IllegalArgumentException("Bad relation " + relation + " for " + value.javaClass.toString())
        }
    }
}
