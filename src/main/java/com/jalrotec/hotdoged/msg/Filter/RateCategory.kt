/*
 * Score saves these by ordinal and reads them back by index, so changing the order changes what
 * stored rows mean.
 */
package com.jalrotec.hotdoged.msg.Filter

enum class RateCategory {ABSOLUTE, RELATIVE}
