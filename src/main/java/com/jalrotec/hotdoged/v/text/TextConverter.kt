package com.jalrotec.hotdoged.v.text

object TextConverter {
    /**
     * Turns an enum constant name into a label: "FROM_NAME" gives "From name", "_ID" gives "Id".
     */
    @JvmStatic
    fun variableNameToText(name: String): String {
        return name.replace('_', ' ').trim().lowercase().replaceFirstChar { it.uppercaseChar() }
    }
}
