/*
 * Displays a scanned calendar event code and offers to add it to a calendar. onCreate parses the
 * "QrCodeText" extra as a CalendarParsedResult and shows the summary, description and location,
 * plus formatted start and end times. The button passes the parsed values to openEventInCalender,
 * not the displayed ones. Any failure while parsing or filling views is swallowed, and the button
 * stays unwired.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toDisplayDate
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.CalendarParsedResult
import com.google.zxing.client.result.ResultParser
import kotlinx.android.synthetic.main.activity_qr_code_detail_event.*
import java.util.Date

class QRCodeDetailEventActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            val returnString = intent.getStringExtra("QrCodeText")
            val result = Result(returnString, null, null, BarcodeFormat.QR_CODE)
            val parsedResult = ResultParser.parseResult(result) as CalendarParsedResult

            title_field.setTextValue(parsedResult.summary)
            description.setTextValue(parsedResult.description)
            location.setTextValue(parsedResult.location)
            // toDisplayDate is used only for display; the button still passes the original Date
            // objects.
            begin_time.setTextValue(parsedResult.start.toDisplayDate())
            end_time.setTextValue(parsedResult.end.toDisplayDate())

            btnOpenInCalender.setOnClickListener {
                openEventInCalender(
                    parsedResult.summary,
                    parsedResult.description,
                    parsedResult.location,
                    parsedResult.start,
                    parsedResult.end
                )
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Builds an ACTION_INSERT on the calendar events URI. The literal extra keys match
     * CalendarContract's constants. Times are sent as epoch milliseconds, so a Date one second
     * after the epoch becomes 1000. allDay is always false.
     */
    private fun openEventInCalender(
        title: String?,
        description: String?,
        location: String?,
        startTime: Date,
        endTime: Date
    ) {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra("title", title)
                .putExtra("allDay", false)

                .putExtra("beginTime", startTime.time)
                .putExtra("endTime", endTime.time)

                .putExtra("eventLocation", location)
                .putExtra("description", description)

            // If no app handles the insert, the exception is caught and nothing happens.
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
