/*
 * Enumerates two filter kinds, GROUPS and SCORES.
 */
package com.jalrotec.hotdoged.v.Filter

enum class FilterClass {
    GROUPS,
    SCORES
}
