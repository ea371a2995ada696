/*
 * Turns filter nodes into display text for the Android app, replacing raw IDs with names looked up
 * through the content resolver. getFilterRepresentation takes the base presenter's representation
 * and, for a leaf Filter only, swaps in the value from getAndroidFilterValue. That method picks a
 * resolver by field: group IDs become group names, tree IDs become the subject of the tree's first
 * message, and articles keep their raw value. When categoryName is null, tree lookups search every
 * category returned by Utils; otherwise they search only that one. Failed name lookups are logged
 * and replaced by an "ID:" placeholder.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

import com.jalrotec.hotdoged.export.GroupEntry
import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.export.Utils

class HDFilterDataPresenter(
    val context: Context,
    val categoryName: String? = null
) : SimpleFilterDataPresenter() {
    private val TAG = "HDFilterDataPresenter"

    override fun getHumanReadableFieldName(filterGroup: Filter): String {
        return when (filterGroup.field) {
            FilterField.GROUP_ID -> "GROUP"
            else -> super.getHumanReadableFieldName(filterGroup)
        }
    }

    fun getAndroidFilterValue(filterGroup: Filter): String {
        return when (filterGroup.field) {
            FilterField.ARTICLE -> getArticleAsString(filterGroup.value)
            FilterField.GROUP_ID -> getGroupAsString(filterGroup.value)
            FilterField.TREE -> getTreeAsString(filterGroup.value)
            else -> getHumanReadableStringValue(filterGroup.value)
        }
    }

    // Subject of the first message of the tree in the given category, or null if there is none
    private fun getTreeAsString(treeId: String, categoryName: String): String? {
        var c: Cursor? = null
        try {
            // Sorting by _id makes the first row the lowest-_id item with this tree value, so its
            // subject names the tree.
            c = context.contentResolver.query(
                Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/items"),
                arrayOf("subject"),
                "tree = ?", arrayOf(treeId),
                "_id"
            )
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(0)
                }
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            val errorText =
                "Error getting tree info for tree $treeId, category $categoryName: ${e.message}"
            Log.e(TAG, errorText)
            // This catch also wraps the NullPointerException thrown for a null cursor. The calling
            // overload catches the result and falls back to the placeholder.
            throw HotdogedException(errorText)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return null
    }

    private fun getTreeAsString(value: FilterValue): String {
        val treeId = value.rawValue()
        var name: String?
        try {
            if (categoryName == null) {
                // The loop sits inside the try, so an error in one category ends the search, and
                // the placeholder is returned without trying the remaining categories.
                for (category in Utils.getCategoryNames(context)) {
                    name = getTreeAsString(treeId, category)
                    if (name != null) {
                        return name
                    }
                }
            } else {
                name = getTreeAsString(treeId, categoryName)
                if (name != null)
                    return name
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting tree info for tree $treeId: ${e.message}")
        }

        return "Tree [ID: $treeId]"
    }

    private fun getGroupAsString(value: FilterValue?): String {
        // Expects a LongFilterValue. The cast is outside the try, so a different value type throws
        // instead of falling back to the placeholder.
        val groupId = (value as LongFilterValue).value.toInt()
        return try {
            GroupEntry(context, groupId).name
        } catch (e: Exception) {
            Log.e(TAG, "Error getting group info for group $groupId: ${e.message}")
            "Group [ID: $groupId]"
        }
    }

    private fun getArticleAsString(value: FilterValue): String {
        return value.rawValue()
    }

    override fun getFilterRepresentation(filterGroup: FilterGroup): FilterRepresentation {
        var filterRepresentation = super.getFilterRepresentation(filterGroup)
        if (filterGroup is Filter) {
            filterRepresentation = FilterRepresentation(
                filterRepresentation.filterType,
                filterRepresentation.fieldName,
                filterRepresentation.filterRelation,
                getAndroidFilterValue(filterGroup)
            )
        }
        return filterRepresentation
    }
}
