/*
 * Lets the user pick one tree from a server's content provider as a numeric filter value. fillList
 * reloads the items, keeps those whose name contains the filter text ignoring case, and shows
 * their names in the list; getValue maps the selected list position back to that item's id.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import android.widget.ArrayAdapter
import com.jalrotec.hotdoged.export.ServerEntry
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.LongFilterValue

class TreeValueChooser : GroupValueChooser() {

    private val items = ArrayList<TreeItem>()

    override fun getValue(): FilterValue {
        // selectedItem is used as a position in items, so it relies on the adapter being built
        // from items in the same order; with nothing selected or loaded the value is -1.
        return if (items.isEmpty() || selectedItem == null)
            LongFilterValue(-1)
        else
            LongFilterValue(items[selectedItem!!.toInt()].id)
    }

    override fun fillList(serverEntry: ServerEntry, filter: String) {
        items.clear()
        try {
            // Fetch items from content provider
            items.addAll(getServerItems(context, serverEntry.serverUri)
                            .filter { treeItem -> treeItem.name.contains(filter, true) })
        } catch (e: Exception) {
            Log.e("ValueChooser", "Error getting items info for server ${serverEntry.serverUri}: ${e.message}")
        }

        listViewValue!!.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items.map { item -> item.name })
    }

    private fun getServerItems(context: Context, serverUri: Uri): Collection<TreeItem> {
        val result = ArrayList<TreeItem>()

        var cursor: Cursor? = null

        try {
            val serverEntry = ServerEntry(context, serverUri)
            // Column 0 (tree) becomes the id and column 1 (subject) the name, newest date first.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(serverUri, "treeitems"), arrayOf("tree", "subject"), null, null, "date desc")
            cursor = cursor!!
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getLong(0)
                    val name = cursor.getString(1)
                    result.add(TreeItem(id, serverEntry, name))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("ValueChooser", "Error getting tree items for server $serverUri: ${e.message}")
        } finally {
            // Closed here whether the loop finished or threw; an error leaves whatever items were
            // read so far.
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    private data class TreeItem(val id: Long, val serverEntry: ServerEntry, val name: String)
}
