/*
 * Wraps a date picker dialog for a field whose pattern is built from the tokens yyyy, MM and dd.
 * The constructor reads the pattern and its separator, parseValue can preload the parts from an
 * existing text, and show hands those parts to the dialog. When a date is picked, onDateSet stores
 * it, formatDate fills the pattern, and the listener gets the text.
 */
package app.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.fragment.app.FragmentManager
import app.secure.FieldFormat
import java.util.Locale

class DateFormatPicker(format: FieldFormat, private val listener: DateFormatListener) :
    DatePickerDialog.OnDateSetListener {

    private var pattern: String = ""
    private var separator: String = ""
    private val fieldValues = mutableMapOf<String, Int>()
    private var formattedDate = ""

    /**
     * -1 marks a part not set by parseValue, so show skips that setter.
     */
    private var year = -1
    private var month = -1
    private var day = -1

    private val dialog = DatePickerFragment()

    init {
        pattern = format.format
        separator = extractSeparator(format.format)
        val fragment = pattern.split(separator).dropLastWhile { it.isEmpty() }.toTypedArray()
        fragment.forEach {
            fieldValues[it]
        }

        dialog.setOnDateSetListener(this)
        // The pattern is passed as the dialog type only when it lacks one of MM, dd or yyyy.
        if (format.format.contains("MM") && format.format.contains("dd") && format.format.contains("yyyy")) {
        } else {
            dialog.setDialogType(format.format)
        }
    }

    private fun formatDate() {
        formattedDate = pattern

        // Month and day are zero-padded, so 3 becomes "03"; keys absent from the pattern leave it
        // unchanged.
        fieldValues.forEach { (key, value) ->
            formattedDate = when (key) {
                "MM", "dd" -> formattedDate.replace("$key", String.format(Locale.ENGLISH, "%02d", value))
                else -> formattedDate.replace("$key", "$value")
            }
        }
    }

    private fun extractSeparator(pattern: String): String {
        return when {
            pattern.length <= 2 -> ""
            // "dd.MM.yyyy" gives ".", and "yyyy-MM-dd" gives "-" from the year branch.
            pattern.startsWith("MM") || pattern.startsWith("dd") -> pattern[2].toString()
            pattern.length > 4 && pattern.startsWith("yyyy") -> pattern[4].toString()
            else -> ""
        }
    }

    fun parseValue(formattedValue: String) {
        if (pattern.isEmpty()) return

        if (formattedValue.isEmpty()) return

        if (separator.isNotEmpty()) {
            val dateFormatSym = pattern.split(separator).dropLastWhile { it.isEmpty() }.toTypedArray()
            val dateValue = formattedValue.split(separator).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Parts match tokens by position; fewer parts than tokens throws
            // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            dateFormatSym.forEachIndexed { index, key ->
                when (key) {
                    "yyyy" -> year = dateValue[index].toInt()
                    "MM" -> month = dateValue[index].toInt() - 1
                    "dd" -> day = dateValue[index].toInt()
                    else -> {
                    }
                }
            }
        } else {
            when (pattern) {
                "yyyy" -> year = formattedValue.toInt()
                "MM" -> month = formattedValue.toInt() - 1
                "dd" -> day = (formattedValue.toInt())
                else -> {
                }
            }
        }
    }

    fun show(fragmentManager: FragmentManager, tag: String) {
        if (!pattern.contains("yyyy") && !pattern.contains("MM") && !pattern.contains("dd")) {
            return
        }

        if (year != -1) {
            dialog.setYear(year)
        }

        if (month != -1) {
            dialog.setMonth(month)
        }

        if (day != -1) {
            dialog.setDay(day)
        }

        dialog.show(fragmentManager, tag)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        fieldValues["yyyy"] = year
        fieldValues["dd"] = dayOfMonth
        // The picker's month is zero-based, so 2 is stored as 3.
        fieldValues["MM"] = month + 1

        formatDate()
        listener.onDateFormatted(formattedDate)
    }

    interface DateFormatListener {
        fun onDateFormatted(value: String)
    }
}
