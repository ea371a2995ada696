/*
 * Shows a message filter as a flat, indented list of tree rows in an Android list view and lets
 * callers edit that list in place. The rows are loaded lazily from a MessageFilter built for
 * filterId. Each row's buttons pass the row, its position and this adapter to the click listener,
 * which is expected to call back into delete, addGroup, editGroup, convertFilter or
 * removePreserveChildren. Each edit method changes filterList and then calls notifyDataSetChanged,
 * except the inner recursive calls of delete. saveAllToDb turns the list back into one filter
 * group and writes it through messageFilter.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.jalrotec.hotdoged.HDColorManager
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.AndFilterGroup
import com.jalrotec.hotdoged.msg.Filter.Filter
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.FilterGroup
import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.msg.Filter.FilterType
import com.jalrotec.hotdoged.msg.Filter.MessageFilter
import com.jalrotec.hotdoged.msg.Filter.NotFilter
import com.jalrotec.hotdoged.msg.Filter.OrFilterGroup

class EditFilterAdapter(
    val context: Context, val filterId: Int, val colorManager: HDColorManager?,
    val clickListener: FilterContentsItemButtonClickListener, val filterDataPresenter: FilterDataPresenter
) : BaseAdapter() {
    /**
     * Built on first access; filterList is read from it, so the first getCount or getView call
     * triggers the load.
     */
    val messageFilter: MessageFilter by lazy {
        MessageFilter(context, filterId, filterDataPresenter)
    }

    /**
     * Without a color manager, rows fall back to white backgrounds and black text.
     */
    val bgColor1 : Int = colorManager?.bgColor1 ?: Color.WHITE
    val bgColor2 : Int = colorManager?.bgColor2 ?: Color.WHITE
    val fgColor: Int = colorManager?.fgColorUnSelected ?: Color.BLACK
    private val lInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * The only mutable state of the adapter. Each row carries an id, a level and a parentId, and
     * the edit methods below keep those consistent by hand.
     */
    private val filterList: MutableList<FilterGroupTree> by lazy {
        messageFilter.asMutableList().also {
            Log.d(TAG, "Received filter list:\n$it")
        }
    }

    override fun getCount(): Int {
        return filterList.size
    }

    override fun getItem(position: Int): Any? {
        return filterList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row's own id is used as the stable item id.
        return filterList[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // используем созданные ранее view
        val view = convertView ?: lInflater.inflate(R.layout.filter_contents_item, parent, false)

        val filter = filterList[position]
        // Indentation is 30 pixels per level, so a row at level 2 gets 60 pixels of left padding.
        view.findViewById<RelativeLayout>(R.id.rlTop).setPadding(filter.level * 30, 0, 0, 0)
        view.findViewById<TextView>(R.id.tvFilterText).setTextColor(fgColor)

        // Row colors alternate: even positions use bgColor2 and odd positions use bgColor1.
        view.findViewById<RelativeLayout>(R.id.rlTop).setBackgroundColor(if (position % 2 == 0) bgColor2 else bgColor1)
        view.findViewById<TextView>(R.id.tvFilterText).text = filter.filterGroup.toString()

        // Only rows that are neither a plain Filter nor a NotFilter, such as And and Or groups,
        // show the add button.
        if (filter.filterGroup is Filter) {
            view.findViewById<ImageButton>(R.id.imageButtonAdd).visibility = View.INVISIBLE
        }
        else if (filter.filterGroup is NotFilter) {
            view.findViewById<ImageButton>(R.id.imageButtonAdd).visibility = View.INVISIBLE
        } else {
            view.findViewById<ImageButton>(R.id.imageButtonAdd).visibility = View.VISIBLE
        }

        // Listeners are set again on every bind because recycled views would otherwise keep the
        // row and position of an earlier item.
        view.findViewById<ImageButton>(R.id.imageButtonAdd).setOnClickListener {
            clickListener.buttonAdd(filter, position, this)
        }
        view.findViewById<ImageButton>(R.id.imageButtonDelete).setOnClickListener {
            clickListener.buttonDelete(filter, position, this)
        }
        view.findViewById<ImageButton>(R.id.imageButtonEdit).setOnClickListener {
            clickListener.buttonEdit(filter, position, this)
        }
        view.setOnClickListener {
            clickListener.buttonEdit(filter, position, this)
        }

        return view
    }

    /**
     * Rows of a group type remove their children first by recursion, with update false, so no
     * refresh or parent cleanup happens per child. The position passed in stays valid only while a
     * group's children sit after it in the list.
     */
    fun delete(position: Int, update: Boolean = true) {
        val filter = getItem(position) as FilterGroupTree
        if (filter.filterGroup is NotFilter || filter.filterGroup is AndFilterGroup || filter.filterGroup is OrFilterGroup) {
            // delete children groups
            filterList.filter { subGroupTree -> subGroupTree.parentId == filter.id }.forEach { subGroupTree ->
                delete(filterList.indexOf(subGroupTree),false)
            }
        }
        filterList.removeAt(position)
        // Only the outer call cleans up. If the parent is a NotFilter left with no children, the
        // NotFilter row goes too. The !! throws if the parent row is missing.
        if (update && filter.parentId != null) {
            // check whether parent is a Not group (which has only NOT child)
            val parentFilterGroup = filterList.firstOrNull { filterGroup -> filterGroup.id == filter.parentId }!!
            if (parentFilterGroup.filterGroup is NotFilter) {
                // clean out unneeded NotFilter group
                val siblingsLeft = filterList.count { filterGroup -> filterGroup.parentId == filter.parentId }
                if (siblingsLeft == 0) {
                    filterList.removeAll { filterGroup -> filterGroup.id == filter.parentId }
                }
            }
        }
        if (update) notifyDataSetChanged()
    }

    /**
     * Switches a group between And and Or and keeps its id, level, parent and child filters. It
     * throws for rows that are not And or Or groups, and for any other target type.
     */
    fun convertFilter(filter: FilterGroupTree, filterType: FilterType) {
        val filters = if (filter.filterGroup is AndFilterGroup)
            filter.filterGroup.filters else
            if (filter.filterGroup is OrFilterGroup)
                filter.filterGroup.filters else {
                throw IllegalArgumentException("Filter group cannot be ${filter.filterGroup}")
            }
        filterList[filterList.indexOf(filter)] = FilterGroupTree(
            filter.id, filter.level,
            when (filterType) {
                FilterType.OR -> OrFilterGroup(filters, filterDataPresenter)
                FilterType.AND -> AndFilterGroup(filters, filterDataPresenter)
                else -> {
                    throw IllegalArgumentException("Filter type cannot be $filterType")
                }
            },
            filter.parentId
        )
        notifyDataSetChanged()
    }

    /**
     * Direct children are given the removed row's parent, so they keep a valid parentId one step
     * up the tree.
     */
    fun removePreserveChildren(filter: FilterGroupTree) {
        filterList.filter { subGroupTree -> subGroupTree.parentId == filter.id }.forEach { subGroupTree ->
            subGroupTree.parentId = filter.parentId
        }
        // Every descendant, the rows right after the filter that are deeper than it, moves up a level.
        filterList.drop(filterList.indexOf(filter) + 1).takeWhile { it.level > filter.level }.forEach {
            it.level = it.level - 1
        }
        filterList.remove(filter)
        notifyDataSetChanged()
    }

    /**
     * A NotFilter adds two rows: the Not row at position and its inner filter at position + 1, one
     * level deeper, with the new Not id as its parent. For position 3 at level 1, that gives the
     * Not row at 3 (level 1) and the inner row at 4 (level 2).
     */
    fun addGroup(position: Int, filterGroup: FilterGroup, level:Int, parentId: Int) {
        if (filterGroup is NotFilter) {
            val notFilterId = filterGroup.generateId()
            filterList.add(position, FilterGroupTree(notFilterId, level, filterGroup, parentId))
            filterList.add(position + 1, FilterGroupTree(filterGroup.filter.generateId(), level + 1, filterGroup.filter, notFilterId))
        } else {
            filterList.add(position, FilterGroupTree(filterGroup.generateId(), level, filterGroup, parentId))
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces everything with one empty And group at level 0 with no parent. The returned id can
     * serve as parentId for later addGroup calls.
     */
    fun initializeRoot() : Int {
        filterList.clear()
        val root = AndFilterGroup(ArrayList(), filterDataPresenter)
        val id = root.generateId()
        filterList.add(FilterGroupTree(id, 0, root))
        notifyDataSetChanged()
        return id
    }

    /**
     * Points just after the given row. If the row is not found, indexOf returns -1, so the result
     * is 0.
     */
    fun getInsertPosition(filterGroupTree: FilterGroupTree): Int {
        return filterList.indexOf(filterGroupTree)+1
    }

    /**
     * Swaps in the new Filter but keeps the row's id, level and parentId, so its place in the tree
     * does not change.
     */
    fun editGroup(position: Int, filter: Filter) {
        val filterGroupTree = filterList[position]
        filterList[position] =
            FilterGroupTree(filterGroupTree.id, filterGroupTree.level, filter, filterGroupTree.parentId)
        notifyDataSetChanged()
    }

    fun saveAllToDb(groupId: Int?): Uri? {
        // A provider group Uri is built only when groupId is given; otherwise null is passed on.
        val systemGroupUri: Uri? = if (groupId != null)
            Uri.parse("content://com.jalrotec.hotdoged.provider/groups/$groupId") else null
        // The flat list is rebuilt into one group before being written for filterId, and the Uri
        // returned by updateDbGroupFilter is passed back to the caller.
        val filterGroup = MessageFilter.constructFilterGroup(filterList, null, filterDataPresenter)
        return messageFilter.updateDbGroupFilter(context, filterGroup, filterId, systemGroupUri)
    }

}
