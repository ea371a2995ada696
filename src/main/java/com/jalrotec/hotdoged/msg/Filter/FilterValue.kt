/*
 * Contract for filter values: a raw text form and conversion from arbitrary input.
 */
package com.jalrotec.hotdoged.msg.Filter

interface FilterValue {
    fun rawValue(): String
    fun toValue(source: Any): FilterValue?
}
