/*
 * Holds one message filter with its description, ids and class as immutable, value-compared data.
 */
package com.jalrotec.hotdoged.v.Filter

import com.jalrotec.hotdoged.msg.Filter.MessageFilter

data class MessageFilterItem(
    val messageFilter: MessageFilter,
    val description: String,
    val filterId: Int,
    val serverId: Int?,
    val groupId: Int?,
    val scoreId: Int?,
    val filterClass: FilterClass
)
