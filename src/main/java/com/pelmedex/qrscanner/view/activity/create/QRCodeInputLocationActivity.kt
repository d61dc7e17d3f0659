/*
 * Builds a geo-location QR code from latitude, longitude and a query text. The coordinate fields
 * can be filled from the device's position. The location flow runs as checkLocationPermission(),
 * then onPermissionAllow(), then buildGoogleApiClient(). onLocationChanged() then fills both
 * coordinates from the first fix and stops updates. On the create button, validate() checks that
 * all three fields are non-empty, Utils.getQrCodeTextLocation builds the text, and
 * QRCodeGeneratorActivity is started with category 5 before this screen closes.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.LocationActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import kotlinx.android.synthetic.main.activity_qr_code_input_location.*
import org.jetbrains.anko.startActivity

class QRCodeInputLocationActivity : LocationActivity(), View.OnClickListener {

    override fun getLayout(): Int = R.layout.activity_qr_code_input_location
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        // Starts the permission flow in LocationActivity. The result arrives in
        // onPermissionAllow() or onPermissionCancel().
        checkLocationPermission()

        btnCreateQrCode.setOnClickListener(this)
        edt_latitude.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_latitude.setBackgroundResource(R.drawable.edittext_bg)

            }
        })

        edt_longitude.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_longitude.setBackgroundResource(R.drawable.edittext_bg)

            }
        })

        edt_query.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_query.setBackgroundResource(R.drawable.edittext_bg)

            }
        })
    }


    /**
     * Only after permission is granted is the API client built, and location updates reach
     * onLocationChanged() through it.
     */
    override fun onPermissionAllow() {
        buildGoogleApiClient()
    }

    /**
     * On denial nothing is filled, and the user must type the coordinates.
     */
    override fun onPermissionCancel() {
    }

    override fun onLocationOnOff(isEnable: Boolean) {
    }

    /**
     * The fix overwrites whatever the user typed. Updates then stop, so later fixes do not replace
     * manual edits. setText also fires the watchers, which clears any error background.
     */
    override fun onLocationChanged(location: Location) {
        try {
            edt_latitude.setText(location.latitude.toString())
            edt_longitude.setText(location.longitude.toString())
            stopLocationUpdate()
        } catch (ex: Exception) {
        }

    }

    override fun onClick(v: View?) {
        if (v == btnCreateQrCode) {
            if (!validate()) {
                return
            }

            // validate() only checks that the fields are non-empty, so any trimmed text, numeric
            // or not, reaches Utils.getQrCodeTextLocation.
            val latitude = edt_latitude.text.trim().toString()
            val longitude = edt_longitude.text.trim().toString()
            val query = edt_query.text.trim().toString()
            val qrCodeText = Utils.getQrCodeTextLocation(latitude, longitude, query)


            // The query doubles as the history label saved by the generator.
            startActivity<QRCodeGeneratorActivity>(
                "CategoryType" to 5,
                "QrCodeText" to qrCodeText,
                "HistoryText" to query,
                "saveHistory" to true
            )
            overridePendingTransition(R.anim.enter, R.anim.exit)
            finish()
        }
    }

    private fun validate(): Boolean {
        val latitude = edt_latitude.text.trim().toString()
        val longitude = edt_longitude.text.trim().toString()
        val query = edt_query.text.trim().toString()
        // The first empty field in the order latitude, longitude, query is marked, toasted and
        // focused. The later fields are not checked until it is filled.
        return when {
            latitude.isEmpty() -> {
                edt_latitude.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_latitude_empty)
                edt_latitude.requestFocus()
                false
            }
            longitude.isEmpty() -> {
                edt_longitude.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_longitude_empty)
                edt_longitude.requestFocus()
                false
            }
            query.isEmpty() -> {
                edt_query.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_query_empty)
                edt_query.requestFocus()
                false
            }
            else -> true
        }
    }

}
