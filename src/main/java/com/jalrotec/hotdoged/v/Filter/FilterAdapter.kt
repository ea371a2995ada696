/*
 * Lists the saved message filters of one FilterClass and passes edit and delete clicks to a
 * FilterItemButtonClickListener. On construction and on every notifyDataSetChanged, fillItems
 * rereads the filters_full table through the content provider. It takes either the group filters
 * (group_id set) or the score filters (no group_id) and turns each row into a MessageFilterItem.
 * getView then draws an item with alternating background colors, a name built per class and the
 * item's description. Any failure while loading is rethrown as a HotdogedException, and the cursor
 * is closed first.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Context
import android.database.Cursor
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
import com.jalrotec.hotdoged.export.GroupEntry
import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.export.ServerEntry
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.MessageFilter
import com.jalrotec.hotdoged.msg.Filter.Score

class FilterAdapter(val context: Context, val filterItemButtonClickListener: FilterItemButtonClickListener, val filterClass: FilterClass, val colorManager: HDColorManager?, val filterDataPresenter: FilterDataPresenter) : BaseAdapter() {

    private val lInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Rebuilt as a whole by fillItems; the positions passed to getView and to the click callbacks
     * index into this list.
     */
    val messageFilters: MutableList<MessageFilterItem>

    init {
        messageFilters = ArrayList<MessageFilterItem>()
        Log.d(TAG, "Starting filter adapter for filter class $filterClass")
        fillItems()
    }

    private fun fillItems() {
        messageFilters.clear()

        val filters = when(filterClass) {
            FilterClass.GROUPS -> getGroupFilters()
            FilterClass.SCORES -> getScoreFilters()
        }

        messageFilters.addAll(filters)
    }

    /**
     * Overridden so that one call both reloads from the provider and redraws; the list is refilled
     * before super tells observers to redraw.
     */
    override fun notifyDataSetChanged() {
        fillItems()
        super.notifyDataSetChanged()
    }

    private fun getGroupFilters() : MutableList<MessageFilterItem> {
        var cursor: Cursor? = null

        val list = ArrayList<MessageFilterItem>()

        try {

            val baseUri = Uri.parse("content://" + "com.jalrotec.hotdoged.provider" + "/filters_full")
            // Columns are read by index: 0 is the filter id, 1 the server id, 2 the group id, and
            // in getScoreFilters 3 is the score id.
            cursor = context.contentResolver.query(baseUri, null, "group_id is not null", null, null)

            // A null cursor makes !! throw, and the catch below turns that into a
            // HotdogedException.
            if (cursor!!.moveToFirst()) {
                do {
                    // A null column maps to -1, so a row without a group id produces the URI
                    // ending in /groups/-1.
                    val filter_group_id = (cursor.getString(2))?.toInt() ?: -1
                    val filter_server_id = cursor.getString(1)?.toInt()  ?: -1
                    val filter_id = cursor.getInt(0)

                    val uriGroup = Uri.parse("content://com.jalrotec.hotdoged.provider/groups/$filter_group_id")
                    val uriServer = Uri.parse("content://com.jalrotec.hotdoged.provider/servers/$filter_server_id")

                    val messageFilter = MessageFilter(context, uriGroup, filterDataPresenter)
                    // Becomes the item's description: the server name, or the server IP when there
                    // is no name.
                    val serverDescription = getServerDescription(uriServer)

                    list.add(MessageFilterItem(messageFilter, serverDescription, filter_id, filter_server_id, filter_group_id, -1, FilterClass.GROUPS))

                } while (cursor.moveToNext())
            }
        }
        catch (e : Exception) {
            throw HotdogedException("Failed to find filter: " + e.message)
        } finally {
            if (cursor != null && !cursor.isClosed)
                cursor.close()
        }

        return list
    }

    private fun getScoreFilters() : MutableList<MessageFilterItem> {
        var cursor: Cursor? = null

        val list = ArrayList<MessageFilterItem>()

        try {

            val baseUri = Uri.parse("content://" + "com.jalrotec.hotdoged.provider" + "/filters_full")
            // Picks rows whose "id:2" column is set and that have no group, i.e. filters not bound
            // to a group.
            cursor = context.contentResolver.query(baseUri, null, "\"id:2\" is not null and group_id is null", null, null)

            if (cursor!!.moveToFirst()) {
                do {
                    val filter_score_id = (cursor.getString(3))?.toInt() ?: -1

                    // A null score column maps to -1 and the row is skipped. In a do-while loop,
                    // continue jumps to the moveToNext condition, so the loop still advances.
                    if (filter_score_id < 0)
                        continue

                    val filter_server_id = cursor.getString(1)?.toInt()  ?: -1
                    val filter_id = cursor.getInt(0)

                    val score = Score.DBReader.readFromDb(context, filter_score_id, filterDataPresenter)

                    // The score's rate, as text, becomes the description, and the group id is -1
                    // for score items.
                    list.add(MessageFilterItem(score.messageFilter, score.rate.toString(), filter_id, filter_server_id, -1, filter_score_id, FilterClass.SCORES))

                } while (cursor.moveToNext())
            }
        }
        catch (e : Exception) {
            throw HotdogedException("Failed to find filter: " + e.message)
        } finally {
            if (cursor != null && !cursor.isClosed)
                cursor.close()
        }

        return list
    }

    private fun getServerDescription(uriServer : Uri) : String {
        return try {
            val sEntry = ServerEntry(context, uriServer)
            sEntry.server_name ?: sEntry.server_ip
        } catch (ex : HotdogedException) {
            Log.e(TAG,"Failed to load server: $uriServer: ${ex.message}")
            uriServer.toString()
        }
    }

    override fun getCount(): Int {
        return messageFilters.size
    }

    override fun getItem(position: Int): Any? {
        return messageFilters[position]
    }

    /**
     * The id is only the position; the database filter id is stored as the row view's tag.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        // Inflate only when no recycled row is passed in; a reused view keeps its old listeners
        // until they are replaced below.
        if (view == null) {
            view = lInflater.inflate(R.layout.filter_header_item, parent, false)
        }

        // Even rows use the second background color, odd rows the first
        val bg_colors = intArrayOf(colorManager?.bgColor2 ?: -1, colorManager?.bgColor1 ?: -1)

        view!!.tag = messageFilters[position].filterId

        val rlFilter = view.findViewById<View>(R.id.rlTop) as RelativeLayout
        // Position 3 gives index 1, so bgColor1. With no color manager both entries are -1, which
        // as an ARGB int is opaque white.
        rlFilter.setBackgroundColor(bg_colors[position % 2])

        val tvFilterName = view.findViewById<View>(R.id.tvFilterName) as TextView

        val name = messageFilters[position].filterClass.let {
            when(it) {
                // Score rows show the filter's name followed by the filter object's own string
                // form.
                FilterClass.SCORES -> messageFilters[position].messageFilter.name + ": " + messageFilters[position].messageFilter
                FilterClass.GROUPS -> try {
                                          // Group rows look up the group name from the group id on
                                          // each bind. Any failure shows a fixed error text in
                                          // place of the name.
                                          GroupEntry(tvFilterName.context, messageFilters[position].groupId!!).name
                                      } catch (ex: Exception) {
                                          Log.e(TAG, "Error getting group name: " + ex.message)
                                          "Error getting group name"

                                      }

                else -> "N/A"
            }
        }

        tvFilterName.text = name
        tvFilterName.setTextColor(colorManager?.fgColorUnSelected ?: Color.BLACK)

        val description = messageFilters[position].description

        val tvDescription = view.findViewById<View>(R.id.tvDescription) as TextView
        tvDescription.text = description
        tvDescription.setTextColor(colorManager?.fgColorUnSelected ?: Color.BLACK)

        // Tapping the row and tapping the edit button make the same buttonEdit call. The lambdas
        // capture the position and read messageFilters only when clicked, so they see the list as
        // it is after any reload.
        view.setOnClickListener { _ -> filterItemButtonClickListener.buttonEdit(messageFilters[position].filterId, messageFilters[position].groupId, messageFilters[position].scoreId, this@FilterAdapter) }

        val ibEdit = view.findViewById<View>(R.id.imageButtonEdit) as ImageButton
        ibEdit.setOnClickListener { _ -> filterItemButtonClickListener.buttonEdit(messageFilters[position].filterId, messageFilters[position].groupId, messageFilters[position].scoreId, this@FilterAdapter) }

        val ibDelete = view.findViewById<View>(R.id.imageButtonDelete) as ImageButton
        // Delete passes only the filter id and this adapter, not the group or score id.
        ibDelete.setOnClickListener { _ -> filterItemButtonClickListener.buttonDelete(messageFilters[position].filterId, this@FilterAdapter) }


        return view
    }
}
