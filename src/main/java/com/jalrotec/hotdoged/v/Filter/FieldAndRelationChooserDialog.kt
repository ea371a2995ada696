/*
 * Lets the user pick a filter field and one of the relations allowed for it, then reports the pair
 * to fieldChosenListener and closes. onCreateView wires a field spinner and a relation spinner.
 * Choosing a field calls fillRelations, which refills the relation adapter with the relations
 * allowed for that field's value type and enables OK. onClick turns both selected positions back
 * into a FilterField and a FilterRelation by indexing the same FieldSpecs collections. So the
 * field spinner's order must match the key order of FieldSpecs.fieldTypes, and the relation rows
 * must match the order of the typeRelations list.
 */
package com.jalrotec.hotdoged.v.Filter

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.FieldSpecs
import com.jalrotec.hotdoged.msg.Filter.FilterField
import com.jalrotec.hotdoged.msg.Filter.FilterRelation
import com.jalrotec.hotdoged.v.text.TextConverter

class FieldAndRelationChooserDialog : DialogFragment(), AdapterView.OnItemSelectedListener,
         View.OnClickListener {
    /**
     * Set by the caller; if it is left null, pressing OK still dismisses the dialog but reports
     * nothing.
     */
    var fieldChosenListener: FieldChosenListener? = null

    private var spFields: Spinner? = null
    private var spRelations: Spinner? = null
    private var buttonOk: Button? = null
    /**
     * Backs spRelations; fillRelations rebuilds its rows in the order of the allowed relation
     * list, and onClick relies on that order to map a position back to a relation.
     */
    private var relations: ArrayAdapter<String>? = null

    interface FieldChosenListener {
        fun fieldChosen(filterField: FilterField, filterRelation: FilterRelation)
    }

    override fun onClick(v: View?) {
        val posField = spFields?.selectedItemPosition
        val posRelation = spRelations?.selectedItemPosition


        // The field spinner position indexes the map's keys by iteration order, e.g. position 2
        // picks the third key of FieldSpecs.fieldTypes.
        val filterField = FieldSpecs.fieldTypes.keys.elementAt(posField!!)
        val filterValueType = FieldSpecs.fieldTypes[filterField]
        var allowedRelations = FieldSpecs.typeRelations[filterValueType]
        var filterRelation : FilterRelation? = null

        // If the field's value type has no relation list, filterRelation stays null and the dialog
        // stays open without notifying anyone.
        if (allowedRelations != null) {
            filterRelation = allowedRelations[posRelation!!]
        }

        if (filterField != null &&filterRelation!= null) {
            fieldChosenListener?.fieldChosen(filterField, filterRelation)
            dismiss()
        }
    }

    private fun fillRelations(pos: Int) {
        // Cleared first so that switching fields replaces the previous field's relations instead
        // of appending to them.
        relations?.clear()

        val filterField = FieldSpecs.fieldTypes.keys.elementAt(pos)
        val filterValueType = FieldSpecs.fieldTypes[filterField]
        val allowedRelations = FieldSpecs.typeRelations[filterValueType]

        if (allowedRelations != null) {
            for (relation in allowedRelations) {
                relations?.add(TextConverter.variableNameToText(relation.name))
            }
        }



        relations?.notifyDataSetChanged()

        buttonOk?.isEnabled = true
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        fillRelations(pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        buttonOk?.isEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("ConfirmationDialog", "onCreateView called")

        val v = inflater.inflate(R.layout.field_and_relation_chooser_dialog, null)

        buttonOk = v.findViewById<View>(R.id.buttonOk) as Button
        buttonOk?.setOnClickListener(this)
        // Disabled until a field selection has filled the relation list, so OK cannot be pressed
        // before fillRelations has run once.
        buttonOk?.isEnabled = false


        spRelations = v.findViewById<View>(R.id.spinnerRelation) as Spinner
        relations = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item)
        relations!!.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spRelations!!.adapter = relations

        spFields = v.findViewById<View>(R.id.spinnerField) as Spinner
        val aaFields = ArrayAdapter(context, android.R.layout.simple_spinner_item, FieldSpecs.fieldTypeNames())
        aaFields.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spFields!!.adapter = aaFields
        spFields!!.onItemSelectedListener = this
        // Selecting the first field makes the spinner report it through onItemSelected, which
        // fills the relations and enables OK.
        spFields!!.setSelection(0)


        return v
    }

}
