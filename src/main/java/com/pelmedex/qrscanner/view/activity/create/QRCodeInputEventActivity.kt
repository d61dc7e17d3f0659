/*
 * Collects an event's title, location, description and start and end times, checks them, and turns
 * them into QR code text for QRCodeGeneratorActivity. Times come from a date-time dialog. Its
 * confirm callback writes two shared fields at once: a compact date-time string that goes into the
 * QR text, and epoch milliseconds that validate() uses to compare the two times. Pressing the
 * create button runs validate() first, then Utils.getQrCodeTextEvent, then starts the generator
 * and closes this screen. Text watchers clear a field's error background as soon as the user edits
 * it.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.utils.hideKeyboard
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_qr_code_input_event.*
import org.jetbrains.anko.startActivity

class QRCodeInputEventActivity : BaseActivity(), View.OnClickListener {
    /**
     * Epoch milliseconds of the chosen times. They stay 0 until a time is confirmed and are read
     * only by the duration check in validate().
     */
    var startEventTime: Long = 0
    var endEventTime: Long = 0
    /**
     * Chosen times as "yyyyMMdd'T'HHmmss" strings. They are passed to Utils.getQrCodeTextEvent and
     * stay empty until a time is picked.
     */
    var eventStartTime = ""
    var eventEndTime = ""
    override fun getLayout(): Int = R.layout.activity_qr_code_input_event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }


        tv_begin_time.setOnClickListener(this)
        tv_end_time.setOnClickListener(this)
        btnCreateQrCode.setOnClickListener(this)
        // Any edit resets the field to the normal background, undoing the error look that
        // validate() sets.
        edt_title.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_title.setBackgroundResource(R.drawable.edittext_bg)

            }
        })

        edt_location.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_location.setBackgroundResource(R.drawable.edittext_bg)

            }
        })

        edt_description.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_description.setBackgroundResource(R.drawable.edittext_bg)

            }
        })
    }

    override fun onClick(v: View?) {

        // The listener is shared, so the clicked view is matched by identity. The keyboard is
        // hidden before the dialog so it does not cover the picker.
        if (v == tv_begin_time) {
            hideKeyboard(this)
            showDateTimePicker(tv_begin_time, true)
        } else if (v == tv_end_time) {
            hideKeyboard(this)
            showDateTimePicker(tv_end_time, false)
        } else if (v == btnCreateQrCode) {
            if (!validate()) {
                return
            }

            val eventName = edt_title.text.trim().toString()
            val eventLocation = edt_location.text.trim().toString()
            val eventDescription = edt_description.text.trim().toString()

            val qrCodeText = Utils.getQrCodeTextEvent(
                eventName, eventLocation, eventDescription, eventStartTime, eventEndTime
            )
            // Category 6 and the trimmed title are passed as the history label, and the generator
            // is told to save history.
            startActivity<QRCodeGeneratorActivity>(
                "CategoryType" to 6,
                "QrCodeText" to qrCodeText,
                "HistoryText" to eventName,
                "saveHistory" to true
            )
            overridePendingTransition(R.anim.enter, R.anim.exit)
            // Finishing removes this form from the back stack, so Back from the generator skips
            // it.
            finish()
        }
    }

    private fun validate(): Boolean {
        val event_name = edt_title.text.trim().toString()
        val event_location = edt_location.text.trim().toString()
        val event_description = edt_description.text.trim().toString()
        val event_begin_time = tv_begin_time.text.trim().toString()
        val event_end_time = tv_end_time.text.trim().toString()
        // Checks run in field order. Only the first empty field is marked, toasted and focused, so
        // the user fixes one problem at a time.
        return when {
            event_name.isEmpty() -> {
                edt_title.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_title_empty)
                edt_title.requestFocus()
                false
            }
            event_location.isEmpty() -> {
                edt_location.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_location_empty)
                edt_location.requestFocus()
                false
            }
            event_description.isEmpty() -> {
                edt_description.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_description_empty)
                edt_description.requestFocus()
                false
            }
            event_begin_time.isEmpty() -> {
                tv_begin_time.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_start_time_empty)
                tv_begin_time.requestFocus()
                false
            }
            event_end_time.isEmpty() -> {
                tv_end_time.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_end_time_empty)
                tv_end_time.requestFocus()
                false
            }
            else -> {
                // Integer division truncates toward zero. An end 90 s after the start gives
                // 90000/60000 = 1 and passes. An end 59 s after gives 0, and an end before the
                // start gives 0 or less, so both are rejected.
                val diffMin = (endEventTime - startEventTime) / (1000 * 60)
                if (diffMin < 1) {
                    toastError(R.string.toast_error_start_end_time_difference)
                    return false
                }
                true
            }
        }
    }

    private fun showDateTimePicker(tv: TextView, isStartTime: Boolean) {

        val dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
            getString(R.string.select_event_date_time),
            getString(R.string.ok_txt),
            getString(R.string.cancel_txt)
        )

        val cal = Calendar.getInstance()

        dateTimeFragment.startAtCalendarView()
        dateTimeFragment.set24HoursMode(false)
        // The lower bound is the current time cut down to the minute, so the current minute can
        // still be picked but earlier times cannot.
        dateTimeFragment.setMinimumDateTime(
            GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)
            ).time
        )
        dateTimeFragment.setMaximumDateTime(GregorianCalendar(2100, Calendar.DECEMBER, 31).time)
        dateTimeFragment.setDefaultDateTime(
            GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)
            ).time
        )

        try {
            // If the library rejects this pattern, the exception is ignored and the dialog keeps
            // its own month-and-day format.
            dateTimeFragment.setSimpleDateMonthAndDayFormat(SimpleDateFormat("dd MMMM", Locale.getDefault()))
        } catch (e: SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException) {
        }

        dateTimeFragment.setOnButtonClickListener(object :
            SwitchDateTimeDialogFragment.OnButtonClickListener {
            override fun onPositiveButtonClick(date: Date?) {
                // A null date leaves the fields and label unchanged.
                date?.let {
                    try {
                        // The pattern is year-month-day, a literal T, then 24-hour hour, minute
                        // and second. format() receives the millisecond Long as a Number.
                        val outputFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault())
                        val time = outputFormat.format(date.time)
                        // The string and the millis for the same side are updated together, so the
                        // QR text and the duration check always describe the same choice.
                        if (isStartTime) {
                            eventStartTime = time
                            startEventTime = date.time
                        } else {
                            eventEndTime = time
                            endEventTime = date.time
                        }

                        // The label uses a 12-hour clock with AM/PM, matching
                        // set24HoursMode(false) above. A non-empty label is what lets validate()
                        // pass the time checks.
                        val displayFormat = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault())
                        tv.text = displayFormat.format(date)
                        tv.setBackgroundResource(R.drawable.edittext_bg)

                    } catch (ex: Exception) {
                    }
                }
            }

            // Cancelling keeps any earlier choice unchanged.
            override fun onNegativeButtonClick(date: Date?) {

            }
        })

        dateTimeFragment.show(supportFragmentManager, "dialog_time")

    }
}
