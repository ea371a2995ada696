/*
 * An integer score and its kind, where adding two rates either replaces the value or sums it.
 */
package com.jalrotec.hotdoged.msg.Filter

data class Rate(val rateValue: Int, val category: RateCategory = RateCategory.ABSOLUTE) {
    operator fun plus(rate: Rate): Rate {
        return when (rate.category) {
            // An absolute right side wins outright: Rate(5) + Rate(2) is Rate(2). A relative right
            // side sums the values: Rate(5) + Rate(2, RELATIVE) is Rate(7, RELATIVE), and the
            // result is relative even if the left side was absolute.
            RateCategory.ABSOLUTE -> rate
            RateCategory.RELATIVE -> Rate(rateValue + rate.rateValue, RateCategory.RELATIVE)
        }
    }

    fun toInt() = rateValue

    override fun toString(): String {
        // Only positive values get a "+": Rate(3) prints "+3, absolute", while zero prints "0,
        // absolute".
        return (if (rateValue > 0) "+${rateValue}" else "$rateValue") + ", ${category.name.toLowerCase()}"
    }
}
