/*
 * Shows a date-choosing dialog in one of two forms and reports the chosen year, zero-based month
 * and day to a listener. Callers set the starting date, the dialog type and the listener before
 * the dialog is created, because onCreateDialog reads those fields. The type "default" gives the
 * platform DatePickerDialog. Any other type builds a custom dialog of three NumberPickers, shows
 * only the columns its pattern names, and keeps the day range in step with the chosen month. OK
 * passes the three picker values to the listener, and Cancel cancels the dialog.
 */
package app.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.quaridor.coremark.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    /**
     * Emptied in onDestroyView once the fragment's view is gone.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * With no listener set, OK in the custom dialog reports to nobody.
     */
    private var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var year: Int
    /**
     * Zero-based, as Calendar.MONTH gives it, so 0 is January; this matches the month picker's
     * 0..11 range.
     */
    private var month: Int
    private var day: Int
    /**
     * The value "default" picks the platform dialog; any other value is searched for the
     * substrings MM, dd and yyyy.
     */
    private var dialogType = "default"
    private var maxYear: Int
    private var minYear: Int

    /**
     * Starts at today's date. The year range is fixed here at 150 years either side of the current
     * year, so a later setYear does not move it.
     */
    init {
        val calendar = Calendar.getInstance()
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        day = calendar.get(Calendar.DAY_OF_MONTH)
        maxYear = year + 150
        minYear = year - 150
    }

    /**
     * These setters only change fields; they take effect when onCreateDialog next runs.
     */
    fun setYear(year: Int) {
        this.year = year
    }

    fun setMonth(month: Int) {
        this.month = month
    }

    fun setDay(day: Int) {
        this.day = day
    }

    fun setDialogType(dialogType: String) {
        this.dialogType = dialogType
    }

    fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) {
        dateSetListener = listener
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        return if (dialogType == "default") {
            // Throws if the fragment is not attached to an activity.
            val context = activity!!
            val dialog =
                DatePickerDialog(
                    context,
                    android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                    dateSetListener,
                    year,
                    month,
                    day
                )
            val window = dialog.window!!
            // A transparent window background lets only the themed dialog content show.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog
        } else {
            val themedContext = ContextThemeWrapper(activity, R.style.AlertDialogCustom)
            val builder = AlertDialog.Builder(themedContext)
            val context = activity!!
            val layoutInflater = context.layoutInflater
            var monthsOfYear: Array<String>? = null
            val view =
                layoutInflater.inflate(
                    R.layout.date_picker_dialog,
                    null
                )
            val monthPicker = view.findViewById<NumberPicker>(R.id.picker_month)!!
            val dayPicker = view.findViewById<NumberPicker>(R.id.picker_day)!!
            val yearPicker = view.findViewById<NumberPicker>(R.id.picker_year)!!

            // For example, the type "MM/yyyy" hides only the day picker; a hidden picker keeps its
            // starting value, and OK still reports that value.
            if (!dialogType.contains("MM")) {
                monthPicker.visibility = View.GONE
            }
            if (!dialogType.contains("dd")) {
                dayPicker.visibility = View.GONE
            }
            if (!dialogType.contains("yyyy")) {
                yearPicker.visibility = View.GONE
            }

            val resources = activity?.resources
            if (resources != null) {
                monthsOfYear = resources.getStringArray(R.array.months)
            }
            monthPicker.minValue = 0
            monthPicker.maxValue = 11
            monthPicker.displayedValues = monthsOfYear
            monthPicker.value = month
            // Blocking descendant focus keeps the picker's text field from taking focus, so values
            // change only by scrolling; the other two pickers do the same.
            monthPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            // Narrows the day range to the chosen month's length. It first copies the current
            // yearPicker value into the year field. NumberPicker clamps the current day into the new range.
            monthPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                year = yearPicker.value
                updateDayPicker(dayPicker, this, picker, oldVal, newVal)
            }
            // Starts at the initial month's length. The range is narrowed again after the
            // month changes.
            dayPicker.minValue = 1
            // For example, month 1 in a leap year gives 29.
            dayPicker.maxValue = getDaysInMonth(year, month)
            dayPicker.value = day
            dayPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            yearPicker.minValue = minYear
            yearPicker.maxValue = maxYear
            yearPicker.value = year
            yearPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            builder
                .setView(view)
                .setPositiveButton(
                    R.string.ok,
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                        notifyDateSet(
                            this,
                            yearPicker,
                            monthPicker,
                            dayPicker,
                            dialogInterface,
                            i
                        )
                    }
                )
                .setNegativeButton(
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                        cancelDialog(this, dialogInterface, i)
                    }
                )
            builder.create()
        }
    }

    /**
     * Sets the day maximum from the new month and the year field that the month listener has just
     * copied, e.g. new = 3 (April) gives 30.
     */
    private fun updateDayPicker(
        dayPicker: NumberPicker,
        datepickerFragment: DatePickerFragment,
        numberPicker: NumberPicker,
        old: Int,
        new: Int
    ) {
        dayPicker.maxValue = datepickerFragment.getDaysInMonth(datepickerFragment.year, new)
    }

    /**
     * Reads the three pickers at click time and passes null where the listener expects the
     * DatePicker, so listeners of this dialog must not use that argument.
     */
    private fun notifyDateSet(
        datepickerFragment: DatePickerFragment,
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        datepickerFragment.dateSetListener?.onDateSet(
            null,
            yearPicker.value,
            monthPicker.value,
            dayPicker.value
        )
    }

    /**
     * Cancels the fragment's dialog if one still exists.
     */
    private fun cancelDialog(
        datepickerFragment: DatePickerFragment,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        val datepickerDialog = datepickerFragment.dialog
        datepickerDialog?.cancel()
    }

    /**
     * Day 1 is set along with year and month so the calendar cannot roll over: if the current day
     * 31 were left in place, month 1 would move into March and report March's length.
     */
    private fun getDaysInMonth(
        year: Int,
        month: Int
    ): Int {
        val cal = GregorianCalendar()
        cal[year, month] = 1
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Clears the cache after the base class has torn down the view, so no destroyed view stays
     * referenced.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
