/*
 * Lists the host types that stored "TYPE,url" entries may name.
 */
package com.jalrotec.hotdoged.v.pichosting

enum class PicHostTypes {RSH, UNKNOWN}
