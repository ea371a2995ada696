/*
 * Lists the stored filters in one of two scopes, scoring rules or group filters, chosen from the
 * launching intent's data URI. New entries are saved with default settings first, then
 * EditFilterActivity opens with their ids and delete_on_cancel set. Edit and delete requests
 * arrive from the FilterAdapter row buttons through FilterItemButtonClickListener. Deleting or
 * returning from the editor sets scoringChanged, which is handed back as the result code when the
 * user presses back.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.Toast

import com.jalrotec.hotdoged.HDColorManager
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.HDFilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.MessageFilter
import com.jalrotec.hotdoged.msg.Filter.Rate
import com.jalrotec.hotdoged.msg.Filter.RateCategory
import com.jalrotec.hotdoged.msg.Filter.Score
import com.jalrotec.hotdoged.v.ConfirmationDialog
import com.jalrotec.hotdoged.v.HDAppCompatActivity
import com.jalrotec.hotdoged.v.ServerSelectionDialog

import java.text.SimpleDateFormat
import java.util.Calendar

internal var TAG: String = "ActivityFilterList"

class ActivityFilterList: HDAppCompatActivity(),
        FilterItemButtonClickListener {

    private var colorManager: HDColorManager? = null

    val filterDataPresenter: FilterDataPresenter by lazy {
        HDFilterDataPresenter(this)
    }

    val REQUEST_EDIT_FILTER: Int = 1
    /**
     * Used directly as the result code: 0 when nothing was touched, 1 after any delete or any
     * return from the editor.
     */
    var scoringChanged : Int = 0

    // The filter scope is taken from the intent's data URI, groups by default
    val filterClass: FilterClass by lazy {
        // For example, data "scores" gives SCORES and no data gives GROUPS; text that matches no
        // constant makes valueOf throw IllegalArgumentException on first use, in onCreate.
        FilterClass.valueOf(intent ?.data ?. toString() ?. toUpperCase() ?: "GROUPS")
    }

    /**
     * Every new score created on this screen starts with this rate.
     */
    val defaultRate = Rate(20, RateCategory.RELATIVE)

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_filter_list, menu);
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            R.id.itemAddNew -> addNew()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun addNew() {
        when(filterClass) {
            FilterClass.SCORES -> addNewScore()
            FilterClass.GROUPS -> addNewGroup()
        }
    }

    private fun addNewScore() {
        val score = Score (MessageFilter.createDefaultMessageFilter(filterDataPresenter), defaultRate)
        try {
            // The filter is saved first because the score row is stored against its URI. Ids come
            // from the last path segment, so ".../42" becomes 42; a non-numeric segment throws
            // NumberFormatException, which the catch below turns into a toast.
            val filterUri = score.messageFilter.saveToDb(this, newScoringName())
            val scoreUri = score.saveToDb(this, filterUri)
            startActivityForResult(Intent(this, EditFilterActivity::class.java)
                    .putExtra("filter_id", Integer.parseInt(filterUri.lastPathSegment))
                    .putExtra("score_id", Integer.parseInt(scoreUri.lastPathSegment))
                    .putExtra("delete_on_cancel", 1)
                    .putExtra("scope", filterClass.ordinal), REQUEST_EDIT_FILTER)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save new scoring rule: " + e.message)
            Toast.makeText(this, "Failed to save new scoring rule: " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun newScoringName(): String {
        // The current time, formatted with the default locale's date format, keeps new score names
        // apart.
        return "new score @ " + SimpleDateFormat.getInstance().format(Calendar.getInstance().time)
    }

    private fun addNewGroup() {
        try {
            // The try covers only building and showing the dialog; serverSelected runs later,
            // outside it, so failures while saving the group are not caught here.
            val dlg = ServerSelectionDialog()
            dlg.title = "Select server"
            dlg.onServerSelected = object : ServerSelectionDialog.OnServerSelected {
                override fun serverSelected(serverUri: Uri?) {
                    Log.d(TAG, "Selected server: " + serverUri)

                    val filter = MessageFilter.createDefaultMessageFilter(this@ActivityFilterList.filterDataPresenter)
                    // serverUri!! throws if the dialog reports no server.
                    val groupUri: Uri = filter.saveToDbAsGroup(this@ActivityFilterList, serverUri !!, "New group", null, false, false)
                    // saveToDbAsGroup returns the group's URI, so the filter id the editor needs
                    // is looked up from it separately.
                    var filterId = MessageFilter.findFilterIdForGroup(this@ActivityFilterList, groupUri)

                    startActivityForResult(Intent(this@ActivityFilterList, EditFilterActivity::class.java)
                            .putExtra("filter_id", filterId)
                            .putExtra("group_id", Integer.parseInt(groupUri.lastPathSegment))
                            .putExtra("delete_on_cancel", 1)
                            .putExtra("scope", filterClass.ordinal), REQUEST_EDIT_FILTER)

                }
            }
            dlg.show(supportFragmentManager, "ServerSelection")
        } catch(e: Exception) {
            Log.e(TAG, "Unable to show server selection dialog: " + e.message + "\n" + e.stackTrace)
            e.printStackTrace()
            Toast.makeText(this@ActivityFilterList, "Unable to show server selection dialog: " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun buttonEdit(filterId: Int, groupId: Int?, scoreId: Int?, adapter: FilterAdapter) {
        val intent = Intent(this, EditFilterActivity::class.java)
        // Only the id that matches the current scope is passed; the other extra is left unset.
        when(filterClass) {
            FilterClass.SCORES -> intent.putExtra("score_id", scoreId)
            FilterClass.GROUPS -> intent.putExtra("group_id", groupId)
        }

        startActivityForResult(intent
                .putExtra("filter_id", filterId)
                .putExtra("scope", filterClass.ordinal), REQUEST_EDIT_FILTER)
    }

    override fun buttonDelete(filterId: Int, adapter: FilterAdapter) {
        val dlg = ConfirmationDialog()
        dlg.setComment("Are you sure you want to delete filter?")
        dlg.setTitle("Delete filter?")
        dlg.setOnButtonClickListener(object: ConfirmationDialog.OnButtonClickListener {
            override fun onOkPressed() {

                Log.d(TAG, "Deleting filter id " + filterId)

                deleteFilter(filterId)

                adapter.notifyDataSetChanged()
            }
            override fun onCancelPressed() {
            }

            private fun deleteFilter(filterId: Int) {
                // The flag is set before the deletes run, so it stays set even if a delete throws.
                scoringChanged = 1
                when(filterClass) {
                    // Scores are removed in two steps: the filter row by its id, then every score
                    // row whose filter_id matches it.
                    FilterClass.SCORES -> {
                        contentResolver.delete(Uri.parse("content://com.jalrotec.hotdoged.provider/filters/" + filterId), null, null)
                        contentResolver.delete(Uri.parse("content://com.jalrotec.hotdoged.provider/scores"), "filter_id = ?", arrayOf(filterId.toString()))
                    }
                    FilterClass.GROUPS -> {
                        // The group id is found in the adapter's loaded filters; first() throws
                        // NoSuchElementException when no loaded filter has this id.
                        val groupId = adapter.messageFilters
                                .filter { it.filterId == filterId }
                                .first().groupId
                        contentResolver.delete(Uri.parse("content://com.jalrotec.hotdoged.provider/groups/" + groupId), null, null)
                    }
                }
            }
        })
        dlg.show(supportFragmentManager, "MarkRead")
    }

    override fun onBackPressed() {
        // The result is set only on back press, with scoringChanged as the result code.
        setResult(scoringChanged)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so a cancelled edit also refreshes the list and marks the
        // scoring as changed.
        if(requestCode == REQUEST_EDIT_FILTER) {
            (this.findViewById<ListView>(R.id.lvFilters).adapter as FilterAdapter).notifyDataSetChanged()
            scoringChanged = 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_list)

        // Only HotdogedException is caught; on that failure colorManager stays null, the
        // background keeps its default, and the adapter is built without colors.
        try {
            colorManager = HDColorManager(this, "colors.xml")
            window.decorView.setBackgroundColor(colorManager ?.getBgColor1() ?: Color.WHITE)
        } catch(e: HotdogedException) {
            colorManager = null
            Log.e(TAG, "Unable to load colors from XML: " + e.message)
            Toast.makeText(this, "Unable to load colors from XML: " + e.message, Toast.LENGTH_LONG).show()
        }



        // For example, SCORES becomes the title "Scores".
        title = filterClass.name.toLowerCase().capitalize()

        (findViewById<ListView>(R.id.lvFilters)).adapter = FilterAdapter(this, this, filterClass, colorManager, filterDataPresenter)
    }
}
