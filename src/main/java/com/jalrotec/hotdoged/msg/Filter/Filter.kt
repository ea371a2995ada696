/*
 * A single condition on one message field, tested in two ways. In memory, it checks a map of field
 * names to values through FilterMatcher. For the database, toSql builds a parenthesized SQLite
 * WHERE fragment. That fragment names the column by lower-casing the enum name and quotes the
 * value with DatabaseUtils.sqlEscapeString. For pattern relations, the value's own wildcard
 * characters are protected first. As a leaf, the filter rejects append and flattens to one
 * FilterGroupTree row.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.database.DatabaseUtils

open class Filter(
    val field: FilterField,
    val relation: FilterRelation,
    val value: FilterValue,
    filterDataPresenter: FilterDataPresenter
) : AbstractFilter(filterDataPresenter) {

    /**
     * Leaf node: appending a child always throws.
     */
    override fun append(filterGroup: FilterGroup) {
        throw UnsupportedOperationException("Filter cannot be added to filter")
    }

    /**
     * Flattens to a one-element list whose id comes from generateId, which by default is hashCode.
     */
    override fun asMutableList(parentId: Int?, level: Int): MutableList<FilterGroupTree> {
        return mutableListOf(FilterGroupTree(generateId(), level, this, parentId))
    }


    /**
     * True when any map entry satisfies the condition. Only entries whose key equals the field
     * name, ignoring case, and whose value is non-null can match, so a map without that field
     * gives false.
     */
    override fun match(fields: Map<String, String?>): Boolean {
        return fields.any { this.match(it.key, it.value) }
    }

    override fun toSql(): String {
        // The column name is the enum name in lower case, so FROM_ADDR becomes from_addr.
        val fieldName = field.name.toLowerCase()
        // Every relation compares against a quoted SQL string literal, even for numeric and
        // boolean fields.
        val s = getStringValue()
        val st =
            "(" + when (relation) {
                FilterRelation.EQUALS -> "$fieldName = ${DatabaseUtils.sqlEscapeString(s)}"
                FilterRelation.NOT_EQUALS -> "$fieldName <> ${DatabaseUtils.sqlEscapeString(s)}"
                // SQLite's like ignores ASCII case, so the case-sensitive relations use glob.
                FilterRelation.CONTAINS -> "$fieldName glob ${DatabaseUtils.sqlEscapeString("*${glob(s)}*")}"
                FilterRelation.NOT_CONTAINS -> "$fieldName not glob ${DatabaseUtils.sqlEscapeString("*${glob(s)}*")}"
                // For example, the value ab? becomes the pattern 'ab[?]*', so only a literal
                // question mark may follow ab.
                FilterRelation.BEGINS_WITH -> "$fieldName glob ${DatabaseUtils.sqlEscapeString("${glob(s)}*")}"
                FilterRelation.ENDS_WITH -> "$fieldName glob ${DatabaseUtils.sqlEscapeString("*${glob(s)}")}"
                FilterRelation.MORE -> "$fieldName > ${DatabaseUtils.sqlEscapeString(s)}"
                FilterRelation.LESS -> "$fieldName < ${DatabaseUtils.sqlEscapeString(s)}"
                FilterRelation.MORE_OR_EQUALS -> "$fieldName >= ${DatabaseUtils.sqlEscapeString(s)}"
                FilterRelation.LESS_OR_EQUALS -> "$fieldName <= ${DatabaseUtils.sqlEscapeString(s)}"
                FilterRelation.EQUALS_CASE_INSENSITIVE -> "$fieldName = ${DatabaseUtils.sqlEscapeString(s)} collate nocase"
                FilterRelation.NOT_EQUALS_CASE_INSENSITIVE ->
                    "$fieldName <> ${DatabaseUtils.sqlEscapeString(s)} collate nocase"

                // For example, the value 50%_off becomes '%50\%\_off%'. The escape clause makes
                // each backslash-protected character literal, while the outer % signs stay
                // wildcards.
                FilterRelation.CONTAINS_CASE_INSENSITIVE ->
                    "$fieldName like ${DatabaseUtils.sqlEscapeString("%${like(s)}%")} escape '\\' collate nocase"

                FilterRelation.NOT_CONTAINS_CASE_INSENSITIVE ->
                    "$fieldName not like ${DatabaseUtils.sqlEscapeString("%${like(s)}%")} escape '\\' collate nocase"

                FilterRelation.BEGINS_WITH_CASE_INSENSITIVE ->
                    "$fieldName like ${DatabaseUtils.sqlEscapeString("${like(s)}%")} escape '\\' collate nocase"

                FilterRelation.ENDS_WITH_CASE_INSENSITIVE ->
                    "$fieldName like ${DatabaseUtils.sqlEscapeString("%${like(s)}")} escape '\\' collate nocase"
            } + ")"
        return st
    }

    // The value's own wildcard characters match only themselves: glob's * ? [ in brackets, like's
    // % _ and the escape character behind a backslash. The %ME% placeholder stays as it is for
    // FilterSubstitutor, which replaces it in the finished SQL.
    private fun glob(s: String) = s.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]")

    /**
     * With the value a%ME%_b, the parts a and _b are escaped separately and then rejoined, giving
     * a%ME%\_b.
     */
    private fun like(s: String) = s.split("%ME%").joinToString("%ME%") {
        it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    }

    /**
     * Strings supply rawValue, and every other FilterValue kind is rendered through its toString;
     * that text goes inside the SQL literal.
     */
    private fun getStringValue(): String {
        return when (value) {
            is LongFilterValue -> value.toString()
            is BooleanFilterValue -> value.toString()
            is StringFilterValue -> value.rawValue()
            else -> value.toString()
        }
    }

    /**
     * A null value never matches. The field name is compared ignoring case, so the key subject
     * matches SUBJECT. Unlike toSql, this passes rawValue to FilterMatcher for every value kind.
     */
    override fun match(testField: String, testValue: String?): Boolean {
        return testValue != null &&
                testField.equals(field.name, true)
                && FilterMatcher.match(testValue, relation, value.rawValue())
    }
}
