/*
 * Displays a scanned geo location code and opens it in a map app. onCreate parses the "QrCodeText"
 * extra as a GeoParsedResult and shows the latitude, the longitude and the cleaned query. Any
 * failure is swallowed before the button is wired.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ResultParser
import kotlinx.android.synthetic.main.activity_qr_code_detail_location.*

class QRCodeDetailLocationActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            val returnString = intent.getStringExtra("QrCodeText")
            val result = Result(returnString, null, null, BarcodeFormat.QR_CODE)
            val parsedResult = ResultParser.parseResult(result) as GeoParsedResult

            latitude.setTextValue(parsedResult.latitude.toString())
            longitude.setTextValue(parsedResult.longitude.toString())
            // Every "q=" or "Q=" is removed, not just a leading one, so "q=Central Park" shows as
            // "Central Park".
            query.setTextValue(parsedResult.query.orEmpty().replace("q=", "").replace("Q=", ""))
            btnOpenInMap.setOnClickListener {
                // The query is read back from the view at click time.
                composeMapIntent(parsedResult.latitude, parsedResult.longitude, query.getTextValue())
            }

        } catch (e: Exception) {
        }
    }

    // Builds a geo URI from the coordinates and the encoded query. Latitude 40.5, longitude -73.25
    // and query "Main St" give geo:40.5,-73.25?q=Main%20St. A launch failure is caught and
    // ignored.
    private fun composeMapIntent(lat: Double, lng: Double, query: String?) {
        try {
            val encodedQuery: String = Uri.encode(query)
            val mapIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$lat,$lng?q=$encodedQuery")
            )
            startActivity(mapIntent)
        } catch (e: Exception) {
        }
    }
}
