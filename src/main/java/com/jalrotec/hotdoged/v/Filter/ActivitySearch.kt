/*
 * Turns the search dialog's text and checkboxes into a message filter and stores it as a group
 * through MessageFilter.saveToDbAsGroup. It then either opens that group in MessagesView, or first
 * hands it to EditFilterActivity so more conditions can be added. onCreate must read the server
 * and group URIs from the launching intent before the lazy groupEntry, categoryName and
 * filterDataPresenter are touched, since each is built from them. The edit path comes back through
 * onActivityResult, which opens the group named in the result and closes this screen.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.GroupEntry
import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.export.Utils
import com.jalrotec.hotdoged.msg.Filter.AndFilterGroup
import com.jalrotec.hotdoged.msg.Filter.Filter
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.FilterField
import com.jalrotec.hotdoged.msg.Filter.FilterGroup
import com.jalrotec.hotdoged.msg.Filter.FilterRelation
import com.jalrotec.hotdoged.msg.Filter.HDFilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.LongFilterValue
import com.jalrotec.hotdoged.msg.Filter.MessageFilter
import com.jalrotec.hotdoged.msg.Filter.OrFilterGroup
import com.jalrotec.hotdoged.msg.Filter.StringFilterValue
import com.jalrotec.hotdoged.v.HDAppCompatActivity
import com.jalrotec.hotdoged.v.MessagesView

import java.text.DateFormat
import java.util.Date

class ActivitySearch : HDAppCompatActivity(), View.OnClickListener {

    private val TAG = "ActivitySearch"
    private val MAX_SEARCH_GROUP_NAME_LENGTH = 20
    /**
     * Serves both as the request code sent to EditFilterActivity and as the result code
     * onActivityResult accepts from it.
     */
    private val PARAMS_ADDED = 1
    private var serverUri: Uri? = null
    private var groupUri: Uri? = null

    /**
     * Resolved on first use, so it sees groupUri only after onCreate assigns it; any constructor
     * exception yields null, which onCreate treats as having no current group.
     */
    private val groupEntry: GroupEntry? by lazy { try { GroupEntry(this, groupUri) } catch (e: Exception) { null } }

    /**
     * Requires serverUri to be set and to end in a numeric path segment; a null URI or a
     * non-number segment throws when this is first read.
     */
    val categoryName: String by lazy { Utils.getCategoryNameForServerId(this, Integer.parseInt(serverUri!!.lastPathSegment)) }

    /**
     * Depends on categoryName, so building the first Filter also forces the server category
     * lookup.
     */
    private val filterDataPresenter: FilterDataPresenter by lazy { HDFilterDataPresenter(this, categoryName) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.search_dialog)

        // Both extras are optional strings, but the intent must carry an extras bundle at all, or
        // the !! throws here.
        serverUri = {
            val serverUriString = intent.extras!!.getString("server_uri")
            if (serverUriString != null) {
                Uri.parse(serverUriString)
            } else {
                null
            }
        }()

        groupUri = {
            val groupUriString = intent.extras!!.getString("group_uri")
            if (groupUriString != null) {
                Uri.parse(groupUriString)
            } else {
                null
            }
        }()

        Log.d(TAG, "Started. Server uri = ${serverUri?.toString()}, group uri = ${groupUri?.toString()}")

        var checkbox = findViewById<CheckBox>(R.id.checkBoxSearchCurrentGroup)
        // Searching the current group is preselected whenever a group URI was passed in.
        checkbox.isChecked = (groupUri != null)

        run {
            // special groups are always included unless the current group is of type 20
            if (groupEntry != null) {
                val grouptypeId = groupEntry!!.grouptype_id
                if (grouptypeId != 20) {
                    findViewById<CheckBox>(R.id.checkBoxSearchIncludeSpecial).isEnabled = false
                    findViewById<CheckBox>(R.id.checkBoxSearchIncludeSpecial).isChecked = true
                }
            }
        }

        val button = findViewById<ImageButton>(R.id.imageButtonSearch)
        button.setOnClickListener(this)

        // Hidden when there is no group, and createVirtualGroup checks this visibility before it
        // dereferences groupUri.
        checkbox = findViewById<CheckBox>(R.id.checkBoxSearchCurrentGroup)
        checkbox.visibility = if (groupUri == null) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.imageButtonSearch -> {
                val searchText = findViewById<EditText>(R.id.editTextSearchText).text.toString().trim()
                // The text is trimmed first, so input made only of spaces counts as empty and
                // shows the toast.
                if (searchText != "") {
                    if (findViewById<CheckBox>(R.id.checkBoxAddMoreConditions).isChecked) {
                        addConditions()
                    } else {
                        // The search group is stored and the results screen started before
                        // onBackPressed closes this dialog.
                        performSearch()
                        onBackPressed()
                    }
                } else {
                    Toast.makeText(this, "Please enter search text", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun addConditions() {
        // The group is saved before editing so that EditFilterActivity can be given its existing
        // filter id and numeric group id.
        val searchGroupUri = createVirtualGroup()
        configureGroup(searchGroupUri)
    }

    private fun configureGroup(searchGroupUri: Uri) {
        try {
            val filterId = MessageFilter.findFilterIdForGroup(this, searchGroupUri)

            startActivityForResult(
                    Intent(this@ActivitySearch, EditFilterActivity::class.java)
                            .putExtra("filter_id", filterId)
                            .putExtra("group_id", Integer.parseInt(searchGroupUri.lastPathSegment))
                            .putExtra("delete_on_cancel", 1)
                            .putExtra("scope", FilterClass.GROUPS.ordinal), PARAMS_ADDED
            )
        } catch (e: HotdogedException) {
            val message = "Error configuring group $groupUri: ${e.message}"
            Log.e(TAG, message)
            Toast.makeText(this@ActivitySearch, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun performSearch() {
        val searchGroupUri = createVirtualGroup()
        openGroup(searchGroupUri)
    }

    private fun openGroup(searchGroupUri: Uri) {
        val intent = Intent(this@ActivitySearch, MessagesView::class.java)
        intent.putExtra("groupuri", searchGroupUri.toString())
        // Any failure in the category lookup passes false to the results screen.
        intent.putExtra("writable", isCategoryWritable())

        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PARAMS_ADDED -> {
                // Only a result code equal to 1 opens the group; Android's RESULT_OK is -1, so
                // EditFilterActivity must return 1 explicitly, and any other result leaves this
                // dialog open.
                if (resultCode == PARAMS_ADDED) {
                    val groupUri = data?.getStringExtra("group_uri")
                    if (groupUri != null) {
                        openGroup(Uri.parse(groupUri))
                        // The dialog closes only after the edited group has been opened.
                        finish()
                    } else {
                        Toast.makeText(this, "Failed to get group uri after filter edit.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun isCategoryWritable(): Boolean {
        var cursor: Cursor? = null

        try {
            var serverId = Integer.parseInt(this.serverUri!!.lastPathSegment)
            var categoryName = Utils.getCategoryNameForServerId(this, serverId)
            // Reads the writable column of the category row named after the server id; an empty
            // result gives false.
            cursor = contentResolver.query(Uri.parse("content://com.jalrotec.hotdoged.provider/Categories/$categoryName"), arrayOf("writable"), null, null, null)
            if (!cursor!!.moveToFirst()) {
                return false
            }

            // Only the value 1 counts as writable; 0 or any other integer is read as not writable.
            return cursor.getInt(0) == 1
        } catch (e: Exception) {
            val message = "Error getting category status: ${e.message}"
            Toast.makeText(this@ActivitySearch, message, Toast.LENGTH_LONG).show()
            Log.e(TAG, message)
        } finally {
            // Runs on every path, including the early return and the caught exception.
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        return false
    }

    /**
     * Builds the filter tree as an OR over the chosen fields, ANDed with a group id match when
     * searching the current group. For example, with From and Subject checked in category ftn, the
     * OR holds FROM_NAME, FROM_ADDR and SUBJECT, each matching the same trimmed text.
     */
    private fun createVirtualGroup(): Uri {
        val searchText = findViewById<EditText>(R.id.editTextSearchText).text.toString().trim()
        val filterArray = ArrayList<FilterGroup>()
        // One relation applies to every field filter built below.
        val relation = if (findViewById<CheckBox>(R.id.checkBoxSearchCaseInsensitive).isChecked) FilterRelation.CONTAINS_CASE_INSENSITIVE else FilterRelation.CONTAINS

        run {
            if (findViewById<CheckBox>(R.id.checkBoxSearchFrom).isChecked) {
                filterArray.add(Filter(FilterField.FROM_NAME, relation, StringFilterValue(searchText), filterDataPresenter))
                // Only the ftn category also matches the address next to the name.
                if (categoryName == "ftn") {
                    filterArray.add(Filter(FilterField.FROM_ADDR, relation, StringFilterValue(searchText), filterDataPresenter))
                }
            }
        }

        run {
            if (findViewById<CheckBox>(R.id.checkBoxSearchTo).isChecked) {
                filterArray.add(Filter(FilterField.TO_NAME, relation, StringFilterValue(searchText), filterDataPresenter))
                if (categoryName == "ftn") {
                    filterArray.add(Filter(FilterField.TO_ADDR, relation, StringFilterValue(searchText), filterDataPresenter))
                }
            }
        }

        if (findViewById<CheckBox>(R.id.checkBoxSearchSubject).isChecked) {
            filterArray.add(Filter(FilterField.SUBJECT, relation, StringFilterValue(searchText), filterDataPresenter))
        }

        if (findViewById<CheckBox>(R.id.checkBoxSearchArticle).isChecked) {
            filterArray.add(Filter(FilterField.ARTICLE, relation, StringFilterValue(searchText), filterDataPresenter))
        }

        // The checkbox is visible only when onCreate received a group URI, which is why groupUri
        // can be dereferenced below.
        val searchInCurrentGroup = findViewById<CheckBox>(R.id.checkBoxSearchCurrentGroup).visibility == View.VISIBLE &&
                                   findViewById<CheckBox>(R.id.checkBoxSearchCurrentGroup).isChecked

        val conditions = mutableListOf<FilterGroup>(OrFilterGroup(filterArray, filterDataPresenter))

        if (searchInCurrentGroup) {
            // The group id is the URI's last path segment parsed as a Long; a non-numeric segment
            // throws NumberFormatException.
            conditions.add(Filter(FilterField.GROUP_ID, FilterRelation.EQUALS, LongFilterValue(groupUri!!.lastPathSegment.toLong()), filterDataPresenter))
        }

        val rootFilter = AndFilterGroup(conditions, filterDataPresenter)

        val filterName = getFilterName()

        val filter = MessageFilter(rootFilter, filterName, filterDataPresenter)
        // Inverted: a search not saved as a group stays invisible.
        val invisible = !findViewById<CheckBox>(R.id.checkBoxSaveAsGroup).isChecked
        val includeSpecial = findViewById<CheckBox>(R.id.checkBoxSearchIncludeSpecial).isChecked

        // Returns the URI of the stored group, which the callers either open or pass to the filter
        // editor.
        return filter.saveToDbAsGroup(this, serverUri!!, filterName, getDefaultDescription(), includeSpecial, invisible)
    }

    private fun getDefaultDescription(): String {
        // Uses the default locale's date and time format, so the text differs between devices.
        return "search @ " + DateFormat.getDateTimeInstance().format(Date())
    }

    private fun getFilterName(): String {
        // Reads the raw text, not the trimmed search text, so leading or trailing spaces count
        // toward the limit.
        val originalName = findViewById<EditText>(R.id.editTextSearchText).text

        // A 25-character entry keeps its first 20 characters; entries of 20 or fewer are used
        // whole.
        return if (originalName.length > MAX_SEARCH_GROUP_NAME_LENGTH) {
            originalName.subSequence(0, MAX_SEARCH_GROUP_NAME_LENGTH).toString()
        } else {
            originalName.toString()
        }
    }
}
