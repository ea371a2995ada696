/*
 * Lets the user pick a group from the groups of a chosen server and returns that group's id as a
 * LongFilterValue. initChooserComponents finds the views, collects servers from every category
 * into the spinner, and narrows them to the server of the "group_id" argument's group when that
 * resolves. Choosing a server or editing the filter text calls fillList, which rebuilds the groups
 * list. Tapping a group stores its position and calls okClicked, and getValue then maps that
 * position back into groups.
 */
package com.jalrotec.hotdoged.v.Filter

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner

import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.GroupEntry
import com.jalrotec.hotdoged.export.ServerEntry
import com.jalrotec.hotdoged.export.Utils
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.LongFilterValue

open class GroupValueChooser : AbstractValueChooser(),
    AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, TextWatcher
{

    // Spinner positions index straight into this list, because the spinner adapter is built from
    // it in the same order.
    protected val servers = mutableListOf<ServerEntry>()
    // Rebuilt by fillList, and selectedItem indexes into it.
    private val groups = mutableListOf<GroupEntry>()
    protected var listViewValue: ListView? = null
    protected var spinnerServer: Spinner? = null
    protected var editTextFilter: EditText? = null
    protected var selectedItem: Int? = null

    // Null only when there are no arguments; a bundle without "group_id" gives 0 from
    // Bundle.getInt.
    protected val groupId: Int? by lazy { arguments?.getInt("group_id") }
    // A failed lookup is logged and gives null, so serverEntry also becomes null and every server
    // is offered.
    protected val groupEntry: GroupEntry? by lazy {
        try {
            if (groupId != null)
                GroupEntry (context, groupId!!)
            else null
        } catch (e: Exception) {
            Log.e("ValueChooser", "Failed to get group info for group $groupId: ${e.message}")
            null
        }
    }
    protected val serverUri: Uri? by lazy {
        groupEntry?.getServerUri()
    }
    // Null when there is no group, no server URI, or the lookup throws; null means the server list
    // is not narrowed.
    protected val serverEntry: ServerEntry? by lazy {
        try {
            if (serverUri != null)
                ServerEntry (context, serverUri!!)
            else null
        } catch (e: Exception) {
            Log.e("ValueChooser", "Failed to get server info for server $serverUri: ${e.message}")
            null
        }
    }

    // Same -1 that getValue returns when no group has been picked.
    override fun getDefaultValue(): FilterValue = LongFilterValue(-1L)
    override fun afterTextChanged(s: Editable?) { }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The spinner reports -1 when it holds no items, which the range check below rejects.
        val position = spinnerServer!!.selectedItemPosition
        // Nothing to refresh while no server is selected
        if (position !in servers.indices) return
        fillList(
            servers[position],
            editTextFilter!!.text.toString()
        )
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // List positions match indexes in groups because fillList builds the adapter from groups
        // in order.
        selectedItem = position
        okClicked()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only the server spinner reloads the list, and its position indexes servers.
        if (parent?.id == R.id.spinnerServer) {
            fillList(
                servers[position],
                editTextFilter!!.text.toString()
            )
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    override fun initChooserComponents() {
        Log.d("ValueChooser","groupId = $groupId, serverUri = $serverUri")

        // Hidden because tapping a group confirms the choice.
        buttonOk!!.visibility = View.GONE
        listViewValue = chooserLayout!!.findViewById<View>(R.id.listViewValue) as ListView
        spinnerServer = chooserLayout!!.findViewById<View>(R.id.spinnerServer) as Spinner
        editTextFilter = chooserLayout!!.findViewById<View>(R.id.editTextFilter) as EditText
        editTextFilter!!.addTextChangedListener(this)

        // When opened for a group, only that group's server is offered
        val singleServer = serverEntry
        Utils.getCategoryNames(context).forEach { categoryName: String ->
            try {
                // A failure for one category is logged and skipped, so servers of the other
                // categories still load.
                servers.addAll(
                    com.jalrotec.hotdoged.Utils.getServers(
                        context,
                        categoryName
                    ).filter { singleServer == null || it.get_id() == singleServer.get_id() }
                )
            } catch (e: Exception) {
                Log.e("ValueChooser", "Error getting servers info for category $categoryName: ${e.message}")
            }
        }
        spinnerServer!!.apply {
                // The server IP is shown when a server has no name.
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                    servers.map { it.getServer_name() ?: it.getServer_ip() })
                onItemSelectedListener = this@GroupValueChooser
                // Choosing the first server lets onItemSelected load its groups; with no servers
                // the list stays empty.
                if (servers.size > 0) setSelection(0)
        }

        listViewValue!!.onItemClickListener = this
    }

    // Groups of type id 10 are always left out. The name filter is case-insensitive, so "comp"
    // keeps "Computers", and a blank filter such as "  " keeps all other groups.
    open fun fillList(serverEntry: ServerEntry, filter: String) {
        synchronized(this) {
            // Cleared before loading, so a failed load leaves an empty list instead of the
            // previous server's groups.
            groups.clear()
            try {
                groups.addAll(
                    com.jalrotec.hotdoged.Utils.getServerGroups(
                        context,
                        serverEntry.getServerUri()
                    )
                        .filter {
                            it.getGrouptype_id() != 10 && (filter.isBlank() || it.getName().contains(
                                filter,
                                true
                            ))
                        })
            } catch (e: Exception) {
                Log.e("ValueChooser", "Error getting groups info for server ${serverEntry.getServerUri()}: ${e.message}")
            }
            listViewValue!!.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                groups.map { it.getName() })
        }
    }

    override fun setValue(filterValue: FilterValue) {
    }

    // For example, selectedItem 2 returns the id of groups[2]; with no groups or no tap it returns
    // -1.
    override fun getValue(): FilterValue {
        if (groups.size > 0 && selectedItem != null) {
            return LongFilterValue(groups[selectedItem!!].get_id().toLong())
        }
        return LongFilterValue(-1L)
    }

    override fun getLayout() = R.layout.value_chooser_list
}
