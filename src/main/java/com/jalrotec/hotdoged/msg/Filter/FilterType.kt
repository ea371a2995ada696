/*
 * Kinds of stored filter node: a leaf expression or a combinator.
 */
package com.jalrotec.hotdoged.msg.Filter

enum class FilterType {
    EXPRESSION,
    OR,
    AND,
    NOT,
}
