/*
 * Runs the filter editor screen. Intent extras are read lazily into the ids, EditFilterAdapter
 * loads tree filterId into the list, and each row's add, edit and delete buttons call back into
 * this activity. Those callbacks open choice or confirmation dialogs whose listeners change the
 * adapter's rows in memory only. Save first rejects empty AND/OR groups, then writes the adapter's
 * rows and, for scores, the score with the entered rate. Cancel and Back finish without writing.
 */
package com.jalrotec.hotdoged.v.Filter

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import com.jalrotec.hotdoged.HDColorManager
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.GroupEntry
import com.jalrotec.hotdoged.msg.Filter.AndFilterGroup
import com.jalrotec.hotdoged.msg.Filter.Filter
import com.jalrotec.hotdoged.msg.Filter.FilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.FilterGroupTree
import com.jalrotec.hotdoged.msg.Filter.HDFilterDataPresenter
import com.jalrotec.hotdoged.msg.Filter.OrFilterGroup
import com.jalrotec.hotdoged.msg.Filter.Rate
import com.jalrotec.hotdoged.msg.Filter.RateCategory
import com.jalrotec.hotdoged.msg.Filter.Score
import com.jalrotec.hotdoged.v.ConfirmationDialog
import com.jalrotec.hotdoged.v.HDAppCompatActivity

/**
 * Edits the filter tree `filter_id` of a virtual group (scope GROUPS, extra `group_id`) or of a
 * score (scope SCORES, extra `score_id`), whose rate is edited above the tree. Nothing is written
 * before Save, which returns result code 1 (with `group_uri`, the full group URI, for groups);
 * Cancel and Back return RESULT_CANCELED and, with `delete_on_cancel` = 1, delete the rows made
 * for this editor.
 */
class EditFilterActivity : HDAppCompatActivity(), FilterContentsItemButtonClickListener {
    private val TAG = "EditFilterActivity"
    /**
     * Read on first use, once the activity has its intent. The value is -1 when the extra is
     * missing.
     */
    private val filterId by lazy { intent.getIntExtra("filter_id", -1) }
    /**
     * The extra is an ordinal into FilterClass, defaulting to 0. An ordinal outside the enum
     * throws ArrayIndexOutOfBoundsException.
     */
    private val scope by lazy { FilterClass.values()[intent.getIntExtra("scope", 0)] }
    /**
     * Null unless the scope is GROUPS, and -1 if that scope lacks the extra. scoreId below follows
     * the same rule for SCORES.
     */
    private val groupId: Int? by lazy { if (scope == FilterClass.GROUPS) intent.getIntExtra("group_id", -1) else null }
    private val scoreId: Int? by lazy { if (scope == FilterClass.SCORES) intent.getIntExtra("score_id", -1) else null }
    private val filterDataPresenter: FilterDataPresenter by lazy { HDFilterDataPresenter(this) }
    /**
     * Non-null only for scores. A null score hides the rate panel and skips score saving.
     */
    private val score: Score? by lazy { scoreId?.let { Score.DBReader.readFromDb(this, it, filterDataPresenter) } }
    // GroupValueChooser reads group_id from the chooser arguments to offer only that group's server
    private val chooserArguments: Bundle? by lazy { groupId?.let { Bundle().apply { putInt("group_id", it) } } }
    /**
     * Assigned in onCreate. Saving and the row buttons rely on it being set first.
     */
    private lateinit var adapter: EditFilterAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_filter)
        // If the color file cannot be read, the background falls back to white and the adapter
        // gets a null color manager.
        val colorManager = try { HDColorManager(this, "colors.xml") } catch (e: Exception) { null }
        window.decorView.setBackgroundColor(colorManager?.bgColor1 ?: Color.WHITE)
        title = if (scope == FilterClass.SCORES) "Score filter" else "Group filter"
        adapter = EditFilterAdapter(this, filterId, colorManager, this, filterDataPresenter)
        findViewById<ListView>(R.id.lvFilterContents).adapter = adapter
        score?.rate?.let {
            findViewById<View>(R.id.layoutRate).visibility = View.VISIBLE
            findViewById<EditText>(R.id.editTextRate).setText(it.rateValue.toString())
            findViewById<CheckBox>(R.id.checkBoxRelative).isChecked = it.category == RateCategory.RELATIVE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_edit_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as Home, falls through to the superclass.
        when (item.itemId) {
            R.id.itemSave -> save()
            R.id.itemCancel -> cancel()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back never calls super, so only cancel decides the result and finishes.
     */
    override fun onBackPressed() = cancel()

    private fun save() {
        // Every adapter item is taken to be a FilterGroupTree; any other item type would throw
        // here.
        val rows = (0 until adapter.count).map { adapter.getItem(it) as FilterGroupTree }
        // An AND or OR group without members has no SQL form (MessageFilter.evaluate)
        if (rows.any { (it.filterGroup is AndFilterGroup || it.filterGroup is OrFilterGroup) && rows.none { c -> c.parentId == it.id } }) {
            Toast.makeText(this, "Every AND/OR group needs a condition", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // Saving deletes the old filter rows and, by cascade, the score's row: it is put back with the
            // entered rate (a text that is no number keeps the current value)
            val score = score?.let {
                val value = findViewById<EditText>(R.id.editTextRate).text.toString().toIntOrNull() ?: it.rate.rateValue
                val relative = findViewById<CheckBox>(R.id.checkBoxRelative).isChecked
                Score(it.messageFilter, Rate(value, if (relative) RateCategory.RELATIVE else RateCategory.ABSOLUTE))
            }
            // A null URI throws at !! and, like any write failure, reaches the catch below.
            val filterUri = adapter.saveAllToDb(groupId)!!
            // The score is written after the filter rows because it must point at the new filter
            // URI.
            score?.saveToDb(this, filterUri)
            val result = Intent()
            groupId?.let { result.putExtra("group_uri", GroupEntry(this, it).groupUri.toString()) }
            setResult(1, result)
            finish()
        } catch (e: Exception) {
            // The editor stays open after a failure, so the user can retry or cancel.
            Log.e(TAG, "Failed to save filter $filterId: ${e.message}")
            Toast.makeText(this, "Failed to save filter: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun cancel() {
        // A group takes its filter rows along, a filter its score row (on delete cascade)
        if (intent.getIntExtra("delete_on_cancel", 0) == 1)
            // For group 7 the URI ends in groups/7, and for a score filter with id 12 it ends in
            // filters/12.
            contentResolver.delete(Uri.parse("content://com.jalrotec.hotdoged.provider/" +
                    if (groupId != null) "groups/$groupId" else "filters/$filterId"), null, null)
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    override fun buttonAdd(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter) {
        AlertDialog.Builder(this).setItems(arrayOf("Condition", "NOT condition", "AND group", "OR group")) { _, which ->
            val insertPosition = adapter.getInsertPosition(filter)
            when (which) {
                0, 1 -> FieldAndRelationChooserDialog().apply {
                    // which == 1 is true only for "NOT condition", so the same chooser serves both
                    // condition kinds.
                    fieldChosenListener = FilterAdder(this@EditFilterActivity, filter, insertPosition, adapter,
                            which == 1, filterDataPresenter, chooserArguments)
                }.show(supportFragmentManager, "fieldAndRelation")
                // The new group starts empty, one level below the node, and save rejects it until
                // it gets a condition.
                2 -> adapter.addGroup(insertPosition, AndFilterGroup(mutableListOf(), filterDataPresenter), filter.level + 1, filter.id)
                else -> adapter.addGroup(insertPosition, OrFilterGroup(mutableListOf(), filterDataPresenter), filter.level + 1, filter.id)
            }
        }.show()
    }

    /** A condition gets its value chooser; a group is converted AND/OR or, below the root, dissolved into its parent. */
    override fun buttonEdit(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter) {
        val group = filter.filterGroup
        if (group is Filter) {
            ValueChooserFactory.createChooser(group.field, group.relation, group.value,
                    FilterEditor(filter, position, adapter, filterDataPresenter))
                    .apply { arguments = chooserArguments }.show(supportFragmentManager, "editValue")
            return
        }
        // A root AND offers only "Convert to OR", while a nested OR offers "Convert to AND" and
        // the remove action.
        val actions = mutableListOf<Pair<String, ConfirmationDialog.OnButtonClickListener>>()
        if (group is AndFilterGroup) actions.add("Convert to OR" to ConvertToOrListener(adapter, filter))
        if (group is OrFilterGroup) actions.add("Convert to AND" to ConvertToAndListener(adapter, filter))
        if (filter.parentId != null) actions.add("Remove $group, keep its contents" to RemovePreserveChildrenListener(adapter, filter))
        // which indexes the actions in the order they were added, so labels and listeners stay
        // paired.
        AlertDialog.Builder(this).setItems(actions.map { it.first }.toTypedArray()) { _, which ->
            confirm(actions[which].first + "?", "$group", actions[which].second)
        }.show()
    }

    /** Deleting the root clears the tree to an empty AND root. */
    override fun buttonDelete(filter: FilterGroupTree, position: Int, adapter: EditFilterAdapter) {
        if (filter.parentId == null)
            confirm("Clear filter?", "All conditions will be removed", object : ConfirmationDialog.OnButtonClickListener {
                override fun onOkPressed() { adapter.initializeRoot() }
                override fun onCancelPressed() { }
            })
        else
            confirm("Delete?", "${filter.filterGroup}", DeleteConfirmationListener(adapter, position))
    }

    /**
     * Every confirmation uses the fragment tag "confirm", and the listener runs on OK or Cancel.
     */
    private fun confirm(title: String, comment: String, listener: ConfirmationDialog.OnButtonClickListener) {
        val dlg = ConfirmationDialog()
        dlg.title = title
        dlg.comment = comment
        dlg.setOnButtonClickListener(listener)
        dlg.show(supportFragmentManager, "confirm")
    }
}
