/*
 * Lays out a dialog from the shared value_chooser layout, with the field's name as a label and an
 * OK button, and lets each subclass inflate its own editor into a stub inside it. The subclass
 * then sets up its widgets and shows the current value, or its default when none was given. On OK
 * the subclass reads the value back and the dialog passes it to valueChosenListener, then closes.
 * filterField and filterValue are read in onCreateView, so a caller must set them before the
 * dialog is shown.
 */
package com.jalrotec.hotdoged.v.Filter

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.FilterField
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.v.text.TextConverter

import java.text.ParseException

abstract class AbstractValueChooser : DialogFragment(), View.OnClickListener {
    var filterField : FilterField? = null
    var filterValue : FilterValue? = null

    protected var chooserLayout: View? = null

    var buttonOk: Button? = null


    interface ValueChosenListener {
        fun valueChosen(filterValue: FilterValue?)
    }

    var valueChosenListener: ValueChosenListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("ValueChooser", "onCreateView called, arguments: " + arguments)
        val v = inflater!!.inflate(R.layout.value_chooser, null)
        buttonOk = v.findViewById<View>(R.id.buttonOk) as Button
        buttonOk !!.setOnClickListener(this)

        (v.findViewById<View>(R.id.textViewFieldName) as TextView).setText(TextConverter.variableNameToText(filterField ?.name?: ""))

        // The concrete chooser supplies its own layout, inflated into the stub
        val stub = v .findViewById<View>(R.id.chooser_layout_stub) as ViewStub
        // The order here matters: the stub only takes a layout resource before it is inflated, and
        // initChooserComponents runs after chooserLayout is assigned, so subclasses can look up
        // their views inside it.
        val layout = getLayout()
        stub .setLayoutResource(layout)
        chooserLayout = stub.inflate()
        initChooserComponents()

        // The default replaces the value only when the caller set none, so setValue below always
        // gets a non-null value.
        if(filterValue == null) filterValue = getDefaultValue()
        setValue(filterValue !!)
        return v
    }

    override fun onClick(v: View?) {
        if(v ?.id == R.id.buttonOk) okClicked()
    }

    abstract fun initChooserComponents()
    abstract fun getDefaultValue() : FilterValue
    abstract fun getLayout(): Int
    @Throws(IllegalArgumentException::class, ParseException::class)
    abstract fun getValue() : FilterValue
    abstract fun setValue(filterValue: FilterValue)


    protected fun okClicked() {
        try {
            // If getValue throws, for example a ParseException on bad input, the listener is not
            // called, filterValue keeps its old value, and the dialog stays open showing the
            // message as a toast.
            filterValue = getValue()
            valueChosenListener ?. valueChosen(filterValue)
            dismiss()
        } catch (e: Exception) {
            Toast .makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
