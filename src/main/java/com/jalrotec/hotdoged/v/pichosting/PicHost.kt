/*
 * Defines the image-host entry and converts host lists to and from one preference string, where
 * each entry is stored as "TYPE,url|".
 */
package com.jalrotec.hotdoged.v.pichosting

private const val TAG = "PicHostAdapter"

val PICHOSTS_KEY = "pic_hosting"
val PICHOSTS_DEFAULT = "RSH,http://pics.rsh.ru|"

data class PicHost(val url : String, val type : PicHostTypes = PicHostTypes.RSH)

fun createEmptyPicHostList() : MutableList<PicHost> {
    return mutableListOf()
}

// Parses entries of the form "TYPE,url" separated by '|'
fun MutableList<PicHost>.addAll (data : String) : Boolean {
    // For example, "RSH,a,b|" yields one host with url "a,b", because the split stops at the first
    // comma. Blank pieces are dropped, and a type name not in PicHostTypes makes valueOf throw.
    return this.addAll(data.split("|").
            filter{ it.trim().length > 0 }.
            map{ it.split(",", ignoreCase = true, limit = 2) }.
            map{ PicHost(it[1].trim(), PicHostTypes.valueOf(it[0].trim()))}
    )
}

fun MutableList<PicHost>.addAllPicHosts (data : String) {
    addAll(data)
}

fun List<PicHost>.getData () : String {
    return this.joinToString("") { "${it.type},${it.url}|" }
}

fun List<PicHost>.toStringArray () : List<String> {
    return this.map { it.url }
}
