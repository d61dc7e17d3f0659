// Stands in for the SwitchDateTime picker dialog (kunzisoft). It is not served by any registry
// reachable here, so the project compiles this instead. It is built on the framework's DatePicker
// and TimePicker inside an AppCompat AlertDialog, with no layout file.
package com.kunzisoft.switchdatetime

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dialog that picks a date and a time. A header shows the picked day and month (in the format from
 * [setSimpleDateMonthAndDayFormat]) and the time; tapping it switches between the calendar and the
 * clock. The positive button hands the picked moment, kept within the minimum and maximum, to the
 * listener; the negative button hands back the default moment.
 *
 * Settings live in the arguments, so they survive the dialog being recreated; the listener does not.
 */
class SwitchDateTimeDialogFragment : DialogFragment() {

    interface OnButtonClickListener {
        fun onPositiveButtonClick(date: Date?)
        fun onNegativeButtonClick(date: Date?)
    }

    class SimpleDateMonthAndDayFormatException(message: String) : Exception(message)

    private var listener: OnButtonClickListener? = null

    /** The pickers of the shown dialog, null before it is created. Tests set them before clicking OK. */
    var datePicker: DatePicker? = null
        private set
    var timePicker: TimePicker? = null
        private set

    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    fun startAtCalendarView() {
        args.putBoolean(ARG_START_AT_CALENDAR, true)
    }

    fun set24HoursMode(is24: Boolean) {
        args.putBoolean(ARG_24_HOURS, is24)
    }

    fun setMinimumDateTime(date: Date) {
        args.putLong(ARG_MINIMUM, date.time)
    }

    fun setMaximumDateTime(date: Date) {
        args.putLong(ARG_MAXIMUM, date.time)
    }

    fun setDefaultDateTime(date: Date) {
        args.putLong(ARG_DEFAULT, date.time)
    }

    /**
     * Sets the header's day-and-month format. Rule: outside single-quoted text, the pattern may hold
     * no letters but d (day), M or L (month) and E (weekday); anything else throws.
     */
    @Throws(SimpleDateMonthAndDayFormatException::class)
    fun setSimpleDateMonthAndDayFormat(format: SimpleDateFormat) {
        val pattern = format.toPattern()
        val letters = pattern.replace(QUOTED_TEXT, "").filter { it.isLetter() }
        val wrong = letters.filter { it !in ALLOWED_LETTERS }
        if (wrong.isNotEmpty()) {
            throw SimpleDateMonthAndDayFormatException(
                "Pattern \"$pattern\" may only use the letters $ALLOWED_LETTERS, found \"$wrong\""
            )
        }
        args.putString(ARG_MONTH_DAY_PATTERN, pattern)
    }

    fun setOnButtonClickListener(listener: OnButtonClickListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val is24 = args.getBoolean(ARG_24_HOURS, false)
        val minimum = longOrNull(ARG_MINIMUM)
        val maximum = longOrNull(ARG_MAXIMUM)
        val start = Calendar.getInstance().apply { timeInMillis = clamp(defaultMillis(), minimum, maximum) }
        val monthDayFormat = SimpleDateFormat(
            args.getString(ARG_MONTH_DAY_PATTERN) ?: DEFAULT_MONTH_DAY_PATTERN, Locale.getDefault()
        )
        val timeFormat = SimpleDateFormat(if (is24) "HH:mm" else "hh:mm a", Locale.getDefault())

        val header = TextView(context).apply {
            textSize = 20f
            setPadding(32, 24, 32, 24)
        }
        val date = DatePicker(context).apply {
            id = DATE_PICKER_ID
            // Bounds before the date: setting a bound moves a date outside it inside it.
            if (maximum != null) maxDate = maximum
            if (minimum != null) minDate = minimum
        }
        val time = TimePicker(context).apply {
            id = TIME_PICKER_ID
            setIs24HourView(is24)
            hour = start.get(Calendar.HOUR_OF_DAY)
            minute = start.get(Calendar.MINUTE)
        }
        datePicker = date
        timePicker = time

        val showHeader = {
            val picked = Date(pickedMillis(date, time))
            header.text = "${monthDayFormat.format(picked)}  ${timeFormat.format(picked)}"
        }
        date.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)) { _, _, _, _ ->
            showHeader()
        }
        time.setOnTimeChangedListener { _, _, _ -> showHeader() }
        showHeader()

        val atCalendar = args.getBoolean(ARG_START_AT_CALENDAR, false)
        date.visibility = if (atCalendar) View.VISIBLE else View.GONE
        time.visibility = if (atCalendar) View.GONE else View.VISIBLE
        header.setOnClickListener {
            val toCalendar = date.visibility != View.VISIBLE
            date.visibility = if (toCalendar) View.VISIBLE else View.GONE
            time.visibility = if (toCalendar) View.GONE else View.VISIBLE
        }

        val pickers = FrameLayout(context).apply {
            addView(date, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL))
            addView(time, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WRAP))
            addView(pickers, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WRAP))
        }

        return AlertDialog.Builder(context)
            .setTitle(args.getString(ARG_TITLE))
            .setView(content)
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ ->
                val picked = clamp(pickedMillis(date, time), minimum, maximum)
                listener?.onPositiveButtonClick(Date(picked))
            }
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ ->
                listener?.onNegativeButtonClick(Date(defaultMillis()))
            }
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        datePicker = null
        timePicker = null
    }

    private fun longOrNull(key: String): Long? = if (args.containsKey(key)) args.getLong(key) else null

    private fun defaultMillis(): Long = longOrNull(ARG_DEFAULT) ?: System.currentTimeMillis()

    /** The picked day at the picked hour and minute, in the default time zone, seconds zero. */
    private fun pickedMillis(date: DatePicker, time: TimePicker): Long {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(date.year, date.month, date.dayOfMonth, time.hour, time.minute, 0)
        return calendar.timeInMillis
    }

    private fun clamp(millis: Long, minimum: Long?, maximum: Long?): Long {
        var result = millis
        if (minimum != null && result < minimum) result = minimum
        if (maximum != null && result > maximum) result = maximum
        return result
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_POSITIVE = "positive_button"
        private const val ARG_NEGATIVE = "negative_button"
        private const val ARG_START_AT_CALENDAR = "start_at_calendar"
        private const val ARG_24_HOURS = "24_hours"
        private const val ARG_MINIMUM = "minimum"
        private const val ARG_MAXIMUM = "maximum"
        private const val ARG_DEFAULT = "default"
        private const val ARG_MONTH_DAY_PATTERN = "month_day_pattern"
        private const val DEFAULT_MONTH_DAY_PATTERN = "d MMMM"
        private const val ALLOWED_LETTERS = "dMLE"
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private val QUOTED_TEXT = Regex("'[^']*'")

        /** View ids of the pickers, the same in every dialog of this process. */
        val DATE_PICKER_ID = View.generateViewId()
        val TIME_PICKER_ID = View.generateViewId()

        fun newInstance(title: String, positiveButton: String, negativeButton: String): SwitchDateTimeDialogFragment {
            val fragment = SwitchDateTimeDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_POSITIVE, positiveButton)
                putString(ARG_NEGATIVE, negativeButton)
            }
            return fragment
        }
    }
}
