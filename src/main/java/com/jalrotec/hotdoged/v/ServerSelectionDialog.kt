/*
 * Dialog fragment that lists the servers stored in the app's content provider and reports the one
 * the user taps. When its view is created it restores the title from saved state, queries the
 * provider, builds one ServerEntry per row and shows each entry's name, or its IP when the name is
 * null. A tap passes that entry's URI to onServerSelected and then dismisses the dialog. The title
 * is written to the saved state so it survives recreation; the callback is not saved.
 */
package com.jalrotec.hotdoged.v

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.ServerEntry

class ServerSelectionDialog : DialogFragment() {
    var title: String? = null

    interface OnServerSelected {
        fun serverSelected(serverUri: Uri?)
    }

    private val TAG = "ServerSelectionDialog"
    /**
     * The default does nothing, so a tap is harmless when no listener is set; a recreated dialog
     * starts again with this no-op.
     */
    var onServerSelected: ServerSelectionDialog.OnServerSelected = object : ServerSelectionDialog.OnServerSelected {
        override fun serverSelected(serverUri: Uri?) {}
    }
    var lvServers: ListView? = null

    /**
     * The provider is queried again on every read, so onCreateView reads it once into a local and
     * uses that one list for both the adapter and the click handler.
     */
    private val serverItems: List<ServerEntry>
        get() {
            val servers = ArrayList<ServerEntry>()
            val serversUri = Uri.parse("content://com.jalrotec.hotdoged.provider/servers")
            var cursor: Cursor? = null
            try {
                // Rows come back sorted by server_name and then server_ip, which sets the order
                // shown in the list.
                cursor = activity.contentResolver.query(serversUri, arrayOf("_id", "category_name"), null, null, "server_name, server_ip")
                if (cursor.moveToFirst()) {
                    do {
                        val serverId = cursor.getInt(0)
                        val categoryName = cursor.getString(1)
                        // Each row is reached through a per-category URI; for example, category
                        // "x" and id 5 give ".../x/servers/5".
                        val serversCatUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + categoryName + "/servers")
                        val serverEntry = ServerEntry(activity, Uri.withAppendedPath(serversCatUri, serverId.toString()))
                        servers.add(serverEntry)
                    } while (cursor.moveToNext())
                }
            } catch (ex: Exception) {
                // On any failure the user sees a toast, and the method returns the entries
                // collected before the error, which may be none.
                Toast.makeText(activity, "Error loading server list: " + ex.message, Toast.LENGTH_LONG).show()
                Log.e(TAG, "Error loading server list: " + ex.message)
            } finally {
                // Runs on success and on failure so the cursor is released either way.
                if (cursor != null && !cursor.isClosed)
                    cursor.close()
            }
            return servers
        }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView called")
        val v = inflater!!.inflate(R.layout.server_selection, null)
        if (savedInstanceState != null)
            title = savedInstanceState.getString("title")
        (v.findViewById(R.id.textViewComment) as TextView).text =  title
        lvServers = v.findViewById(R.id.lvServers) as ListView
        val serverItems = serverItems
        // Each label is built in the same order as serverItems, so a list position is also an
        // index into that list.
        lvServers!!.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, serverItems.map {it.server_name?:it.server_ip}.toTypedArray())
        lvServers!!.onItemClickListener = object: android.widget.AdapterView.OnItemClickListener {

            override fun onItemClick(adapterView: AdapterView<*>?, v: android.view.View?, position: Int, id: Long) {
               onServerSelected.serverSelected(serverItems[position].serverUri)
                dismiss()
            }
        }


        return v
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        if (bundle != null)
            // onCreateView reads this key back when the dialog is recreated.
            bundle.putString("title", title)
        super.onSaveInstanceState(bundle)
    }
}
