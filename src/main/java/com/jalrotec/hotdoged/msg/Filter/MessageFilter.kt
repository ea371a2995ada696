/*
 * Holds a filter as a tree of FilterGroup nodes and moves it between three forms: rows in the
 * filters content provider, a flat list of FilterGroupTree entries tagged with levels, and an SQL
 * condition string. Loading starts from a filter id or a group URI and rebuilds the tree
 * recursively through parent_filter links. Saving walks the tree top-down, storing each child
 * under its parent's new row id. The FilterDataPresenter is passed to every node built here.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.v.tree.MessageItem

private const val TAG = "MessageFilter"

/**
 * Base URI of the filters table. Rows are addressed by appending their _id, and child rows point
 * to their parent through parent_filter.
 */
val filtersUri: Uri = Uri.parse("content://com.jalrotec.hotdoged.provider/filters")!!

public class MessageFilter {

    var filterGroup: FilterGroup
    var name: String
    var filterDataPresenter: FilterDataPresenter

    companion object {
        /**
         * Looks up the filter whose group_id equals the group URI's last path segment and returns
         * the first match's _id. A missing row and a query error both surface as
         * HotdogedException; the catch rewraps the "not found" case with the "Failed to find"
         * prefix.
         */
        fun findFilterIdForGroup(context: Context, groupUri: Uri): Int {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(filtersUri, arrayOf("_id"), "group_id=?", arrayOf(groupUri.lastPathSegment), null)

                if (cursor!!.moveToFirst()) {
                    return cursor.getInt(0)
                } else {
                    throw HotdogedException("Filter for group $groupUri not found")
                }
            } catch (e: Exception) {
                throw HotdogedException("Failed to find filter for group $groupUri: ${e.message}")
            } finally {
                if (null != cursor && !cursor.isClosed) {
                    cursor.close()
                }
            }
        }

        fun createDefaultMessageFilter(filterDataPresenter: FilterDataPresenter): MessageFilter {
            // The default is an AND group holding one case-insensitive subject-contains filter,
            // with an empty name.
            return MessageFilter(AndFilterGroup(mutableListOf(Filter(FilterField.SUBJECT, FilterRelation.CONTAINS_CASE_INSENSITIVE, StringFilterValue("HotdogEd"), filterDataPresenter)), filterDataPresenter), "", filterDataPresenter)
        }

        private fun createEmptyFilterGroup(filterGroup: FilterGroup, filterDataPresenter: FilterDataPresenter): FilterGroup {
            // Produces a childless container of the same kind for constructFilterGroup to fill. A
            // NOT starts with an EmptyFilter placeholder, and a leaf Filter is rejected.
            return when (filterGroup) {
                is AndFilterGroup -> AndFilterGroup(mutableListOf(), filterDataPresenter)

                is OrFilterGroup -> OrFilterGroup(mutableListOf(), filterDataPresenter)

                is NotFilter -> NotFilter(EmptyFilter(filterDataPresenter), filterDataPresenter)

                else -> throw IllegalArgumentException("Not a filter group: $filterGroup")
            }
        }

        /**
         * Rebuilds a tree from a flat pre-order list in which each container is followed by its
         * deeper-level entries. Example: [AND L0, a L1, OR L1, b L2, c L2] with no parent creates
         * an empty AND from the first entry and appends a. For OR it takes the slice up to the
         * next level-1 entry, [b, c], builds OR(b, c) and appends it, giving AND(a, OR(b, c)). An
         * empty list returns parent, which may be null.
         */
        fun constructFilterGroup(filterList: List<FilterGroupTree>, parent: FilterGroup? = null, filterDataPresenter: FilterDataPresenter): FilterGroup? {
            if (filterList.size == 0)
                return parent
            else if (filterList.size == 1
                    && filterList[0].filterGroup is Filter) {
                // either append this filter to the parent or it becomes the single filter itself if there is no parent
                if (parent == null)
                    return filterList[0].filterGroup
                parent.append(filterList[0].filterGroup)
                return parent
            }

            val parentFilter = parent ?: createEmptyFilterGroup(filterList[0].filterGroup, filterDataPresenter)

            // do not process the first element if a new parent was created from it
            var i = if (parent == null) 1 else 0
            while (i < filterList.size) {
                val current = filterList[i]
                when (current.filterGroup) {
                    is Filter ->
                        parentFilter.append(current.filterGroup)

                    is EmptyFilter -> {
                        // skip it
                    }

                    else -> {
                        // find the elements until the next entry of the same level
                        val subFilterList = filterList.subList(filterList.indexOf(current) + 1,
                                (filterList
                                        .subList(filterList.indexOf(current) + 1, filterList.size)
                                        .indexOfFirst { it.level == current.level }.let { if (it == -1) filterList.size else it + filterList.indexOf(current) + 1 }))

                        // The slice ends before the next entry at current's level, or at the list
                        // end if there is none. It is built on a fresh empty group of current's
                        // kind, and i then jumps past it. In the example, OR at index 2 with a
                        // slice of 2 sets i to 4, and the increment moves it past c.
                        constructFilterGroup(subFilterList, createEmptyFilterGroup(current.filterGroup, filterDataPresenter), filterDataPresenter)?.let { parentFilter.append(it) }

                        // skip the nested elements
                        i = filterList.indexOf(current) + subFilterList.size
                    }
                }
                i++
            }

            return parentFilter
        }
    }

    /**
     * EMPTY_NAME marks a name not yet read from the database; buildFilter replaces it only while
     * it still holds this value.
     */
    object Names {
        val EMPTY_NAME = "empty"
    }

    constructor(filterGroup: FilterGroup, name: String, filterDataPresenter: FilterDataPresenter) {
        this.filterGroup = filterGroup
        this.name = name
        this.filterDataPresenter = filterDataPresenter
    }

    /**
     * filterDataPresenter and name are set before buildFilter runs, because buildFilter passes the
     * presenter to every node and checks name to decide whether to adopt the stored one.
     */
    constructor(context: Context, filterId: Int, filterDataPresenter: FilterDataPresenter) {
        this.filterDataPresenter = filterDataPresenter
        name = Names.EMPTY_NAME
        filterGroup = EmptyFilter(filterDataPresenter)
        this.filterGroup = buildFilter(context, filterId)
    }

    constructor(context: Context, groupUri: Uri, filterDataPresenter: FilterDataPresenter) {
        this.filterDataPresenter = filterDataPresenter
        name = Names.EMPTY_NAME
        filterGroup = EmptyFilter(filterDataPresenter)
        val filterId = findFilterIdForGroup(context, groupUri)
        this.filterGroup = buildFilter(context, filterId)
    }

    fun saveToDbAsGroup(context: Context, serverUri: Uri, name: String?, description: String?, includeSpecial: Boolean, invisible: Boolean): Uri {
        // The group row is created first because the last segment of its URI becomes the group_id
        // stored on the root filter row.
        val groupUri = createGroup(context, includeSpecial, name, description, serverUri, invisible)
        saveIterative(context, groupUri, this.filterGroup, null, name, null)
        return groupUri
    }

    fun updateDbGroupFilter(context: Context, filterGroup: FilterGroup?, filterId: Int, groupUri: Uri?): Uri? {
        // The old row is deleted and the new root is saved with the same filterId passed along.
        // With a null filterGroup only the delete happens, and null is returned.
        deleteFilter(context, filterId)
        if (null != filterGroup)
            return saveIterative(context, groupUri, filterGroup, null, name, filterId)
        else
            return null
    }

    private fun deleteFilter(context: Context, filterId: Int) {
        context.contentResolver.delete(Uri.withAppendedPath(filtersUri, filterId.toString()), null, null)
    }

    fun saveToDb(context: Context, name: String?): Uri {
        return saveIterative(context, null, this.filterGroup, null, name, null)
    }

    /**
     * The node's row is inserted first, and its new _id, parsed from the returned URI, becomes
     * parentId for each child. Only the root call carries groupId, name and filterId; children get
     * null for all three. An EmptyFilter writes nothing and yields Uri.EMPTY.
     */
    private fun saveIterative(context: Context, groupUri: Uri?, filterGroup: FilterGroup, parentId: Int?, name: String?, filterId: Int?): Uri {
        Log.d(TAG, "Saving $filterGroup")
        val groupId = groupUri?.lastPathSegment?.toInt()
        when (filterGroup) {
            is Filter -> return SimpleFilterGroup(filterGroup, parentId, name).saveToDB(context, groupId, filterId)
            is AndFilterGroup -> {
                val result = SimpleFilterGroup(filterGroup, parentId, name).saveToDB(context, groupId, filterId)
                filterGroup.filters.forEach {
                    saveIterative(context, null, it, result.lastPathSegment!!.toInt(), null, null)
                }
                return result
            }
            is OrFilterGroup -> {
                val result = SimpleFilterGroup(filterGroup, parentId, name).saveToDB(context, groupId, filterId)
                filterGroup.filters.forEach {
                    saveIterative(context, null, it, result.lastPathSegment!!.toInt(), null, null)
                }
                return result
            }
            is NotFilter -> {
                val result = SimpleFilterGroup(filterGroup, parentId, name).saveToDB(context, groupId, filterId)
                saveIterative(context, null, filterGroup.filter, result.lastPathSegment!!.toInt(), null, null)
                return result
            }
            is EmptyFilter -> return Uri.EMPTY
            else -> throw HotdogedException("Unknown filter group: $filterGroup")
        }
    }

    fun deleteFromDb(context: Context, groupUri: Uri) {
        // The filter id is read before the group is deleted and is then used to remove the score
        // rows tied to that filter.
        val filter_id = findFilterIdForGroup(context, groupUri)
        context.contentResolver.delete(groupUri, null, null)
        context.contentResolver.delete(scoresUri, "filter_id=?", arrayOf(filter_id.toString()))
    }

    /**
     * Booleans are stored as 1 or 0, and description is left out of the insert when it is null.
     */
    private fun createGroup(context: Context, includeSpecial: Boolean, name: String?, description: String?, serverUri: Uri, invisible: Boolean = true): Uri {
        val cv = ContentValues()
        cv.put("name", name)
        if (description != null)
            cv.put("description", description)
        cv.put("grouptype_id", 10)
        cv.put("invisible", if (invisible) 1 else 0)
        cv.put("include_special", if (includeSpecial) 1 else 0)
        return context.contentResolver.insert(Uri.withAppendedPath(serverUri, "groups"), cv)
    }

    /**
     * Loads one row and recurses through its children by parent_filter. Because the stored name is
     * adopted only while name is still EMPTY_NAME, the root's name wins; if the root has none, the
     * first descendant that has a name supplies it. A NOT node takes its first child and throws if
     * there is none. EXPRESSION rows need field, relation and value to be present.
     */
    private fun buildFilter(context: Context, filterId: Int): FilterGroup {
        val dbFilterGroup = DBFilterGroup(context, filterId)
        if (name == Names.EMPTY_NAME && dbFilterGroup.name != null)
            name = dbFilterGroup.name!!
        return when (dbFilterGroup.filterType) {
            FilterType.EXPRESSION -> Filter(dbFilterGroup.field!!, dbFilterGroup.filterRelation!!, dbFilterGroup.fieldValue!!, filterDataPresenter)
            FilterType.OR -> OrFilterGroup(findFilterIdByParent(context, filterId).map { buildFilter(context, it) }.toMutableList(), filterDataPresenter)
            FilterType.AND -> AndFilterGroup(findFilterIdByParent(context, filterId).map { buildFilter(context, it) }.toMutableList(), filterDataPresenter)
            FilterType.NOT -> NotFilter(findFilterIdByParent(context, filterId).map { buildFilter(context, it) }.first(), filterDataPresenter)
            else -> throw IllegalArgumentException("Unknown filter type in filter id $filterId: ${dbFilterGroup.filterType}")
        }
    }

    /**
     * Returns the _id of every row whose parent_filter is the given id, in the provider's default
     * order, or an empty list. A null cursor or a query error becomes HotdogedException.
     */
    fun findFilterIdByParent(context: Context, parentFilterId: Int): List<Int> {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(filtersUri, arrayOf("_id"), "parent_filter=?", arrayOf(parentFilterId.toString()), null)

            if (cursor!!.moveToFirst()) {
                val idList = mutableListOf<Int>()
                do {
                    idList.add(cursor.getInt(0))
                } while (cursor.moveToNext())
                return idList
            } else {
                return mutableListOf<Int>()
            }
        } catch (e: Exception) {
            throw HotdogedException("Failed to find filter for parent $parentFilterId: ${e.message}")
        } finally {
            if (null != cursor && !cursor.isClosed) {
                cursor.close()
            }
        }
    }

    fun toSql(): String {
        return evaluate(filterGroup)
    }

    override fun toString(): String {
        return filterGroup.toString()
    }

    /**
     * Leaves and NOT nodes render themselves, OR and AND join their children with " or " and " and
     * " inside parentheses, and anything else becomes "true". AND(a, OR(b, c)) renders as "(a and
     * (b or c))", each letter being its leaf's SQL. An OR or AND with no children makes reduce
     * throw.
     */
    fun evaluate(filterGroup: FilterGroup): String {
        return when (filterGroup) {
            is Filter -> filterGroup.toSql()
            is NotFilter -> filterGroup.toSql()

            is OrFilterGroup ->
                "(" +
                        filterGroup
                                .filters
                                .mapIndexed { index, fg -> (if (index > 0) " or " else "") + evaluate(fg) }
                                .reduce { total, next -> total + next } +
                        ")"

            is AndFilterGroup ->
                "(" +
                        filterGroup
                                .filters
                                .mapIndexed { index, fg -> (if (index > 0) " and " else "") + evaluate(fg) }
                                .reduce { total, next -> total + next } +
                        ")"

            else -> "true"
        }
    }

    /**
     * Tests the message's fields in memory against the same tree that toSql renders.
     */
    fun matchMessage(messageItem: MessageItem): Boolean {
        return filterGroup.match(messageItem.fields)
    }

    fun asMutableList(): MutableList<FilterGroupTree> {
        return filterGroup.asMutableList()
    }
}
