/*
 * Edits a point in time as two text fields, one for the date and one for the time, and stores it
 * as a LongFilterValue in whole seconds since the epoch. Both fields use SimpleDateFormat with the
 * device's default locale and time zone. initChooserComponents must run before setValue or
 * getValue, because those methods dereference the EditText fields with !!.
 */
package com.jalrotec.hotdoged.v.Filter

import android.util.Log
import android.view.View
import android.widget.EditText
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.msg.Filter.FilterValue
import com.jalrotec.hotdoged.msg.Filter.LongFilterValue
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class DateTimeValueChooser : AbstractValueChooser() {

    private val DATE_PATTERN: String = "dd.MM.yyyy"
    private val TIME_PATTERN: String = "HH:mm"

    val dateFormat: DateFormat = SimpleDateFormat(DATE_PATTERN)
    val timeFormat: DateFormat = SimpleDateFormat(TIME_PATTERN)

    private var editTextDate: EditText? = null
    private var editTextTime: EditText? = null

    override fun getLayout(): Int {
        return R.layout.value_chooser_datetime
    }

    /**
     * Defaults to the current moment, with milliseconds dropped by the integer division by 1000.
     */
    override fun getDefaultValue(): FilterValue = LongFilterValue(Calendar.getInstance().timeInMillis / 1000)

    override fun initChooserComponents() {
        // Requires chooserLayout to be inflated already; otherwise !! throws before any field is
        // set.
        editTextDate = chooserLayout!!.findViewById<View>(R.id.editTextDate) as EditText
        editTextTime = chooserLayout!!.findViewById<View>(R.id.editTextTime) as EditText

        editTextDate!!.hint = DATE_PATTERN
        editTextTime!!.hint = TIME_PATTERN
    }

    override fun setValue(filterValue: FilterValue) {

        val calendar: Calendar = Calendar.getInstance()
        // Precondition: only a LongFilterValue is accepted, and any other kind throws
        // ClassCastException. Seconds are multiplied by 1000 to get the milliseconds that Calendar
        // uses.
        calendar.timeInMillis = (filterValue as LongFilterValue).value * 1000

        // set text
        editTextDate!!.setText(dateFormat.format(calendar.time))
        // The time pattern has no seconds, so a stored 14:30:45 is shown as 14:30.
        editTextTime!!.setText(timeFormat.format(calendar.time))

        // show the localized patterns as hints
        try {
            val dateFormat = dateFormat as SimpleDateFormat
            editTextDate!!.hint = dateFormat.toLocalizedPattern()
            val timeFormat = timeFormat as SimpleDateFormat
            editTextTime!!.hint = timeFormat.toLocalizedPattern()
        } catch (e: Exception) {
            Log.e("ValueChooser", "Date format exception: " + e.message)
        }
    }

    @Throws(ParseException::class)
    override fun getValue(): FilterValue {

        val calendar: Calendar = Calendar.getInstance()
        val calendarTime: Calendar = Calendar.getInstance()

        // parse throws ParseException when the text does not match the pattern. The parsed date is
        // midnight of that day.
        calendar.time = dateFormat.parse(editTextDate!!.text.toString())
        calendarTime.time = timeFormat.parse(editTextTime!!.text.toString())

        // use date from date field, time from time field
        calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE))
        // The time parsed from "14:30" carries hour 14, minute 30 and second 0, so the result is
        // that day at 14:30:00.
        calendar.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND))

        Log.d("ValueChooser", "getValue returned timestamp $calendar")

        return LongFilterValue(calendar.timeInMillis / 1000)
    }
}
