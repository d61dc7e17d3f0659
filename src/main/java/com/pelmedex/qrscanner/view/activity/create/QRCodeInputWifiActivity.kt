/*
 * Builds a Wi-Fi QR payload from network name, password, security choice and hidden flag, then
 * opens QRCodeGeneratorActivity with it. The three text views tv_wpa, tv_wep and tv_none act as
 * one choice group: a click on any of them sets securityType and repaints all three, so only the
 * chosen one is dark. A checkbox click copies its state into isHidden. On create, validate must
 * pass before Utils.getQrCodeTextWifi builds the code text. Only the SSID goes out as history
 * text, and the form then finishes.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import kotlinx.android.synthetic.main.activity_qr_code_input_wifi.*
import org.jetbrains.anko.startActivity

class QRCodeInputWifiActivity : BaseActivity(), View.OnClickListener {

    // 0 = WPA, 1 = WEP, 2 = none
    private var securityType: Int = 0
    /**
     * Changes only through the checkbox click listener. It starts false and is never read from the
     * checkbox at start.
     */
    private var isHidden: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }
        btnCreateQrCode.setOnClickListener(this)
        tv_wpa.setOnClickListener(this)
        tv_wep.setOnClickListener(this)
        tv_none.setOnClickListener(this)
        chk_hidden.setOnClickListener(this)

        // Each watcher clears the error background of its own field only, so the other field stays
        // marked until it is edited.
        edt_ssid.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(p0: Editable?) {
                edt_ssid.setBackgroundResource(R.drawable.edittext_bg)
            }
        })

        edt_password.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(p0: Editable?) {
                edt_password.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
    }

    override fun onClick(v: View) {
        if (v == btnCreateQrCode) {
            if (validate()) {
                // Both values are trimmed the same way validate trimmed them, so the payload holds
                // exactly what passed the checks. Spaces around a password are dropped.
                val ssid = edt_ssid.text.trim().toString()
                val password = edt_password.text.trim().toString()

                // The security type and hidden flag come from the fields kept by the click
                // handlers, not from the views themselves.
                val text = Utils.getQrCodeTextWifi(ssid, password, securityType, isHidden)

                // Unlike the code text, HistoryText carries only the SSID, not the full payload.
                startActivity<QRCodeGeneratorActivity>(
                    "CategoryType" to 10,
                    "QrCodeText" to text,
                    "HistoryText" to ssid,
                    "saveHistory" to true
                )
                overridePendingTransition(R.anim.enter, R.anim.exit)
                finish()
            }
        } else if (v == tv_wpa) {
            // Each branch sets the value and then paints all three views. The result never depends
            // on the earlier choice, and clicking the current choice again changes nothing.
            securityType = 0
            tv_wpa.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
            tv_wpa.setTextColor(resources.getColor(R.color.white))
            tv_wep.setBackgroundColor(resources.getColor(R.color.white))
            tv_wep.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            tv_none.setBackgroundColor(resources.getColor(R.color.white))
            tv_none.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        } else if (v == tv_wep) {
            securityType = 1
            tv_wpa.setBackgroundColor(resources.getColor(R.color.white))
            tv_wpa.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            tv_wep.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
            tv_wep.setTextColor(resources.getColor(R.color.white))
            tv_none.setBackgroundColor(resources.getColor(R.color.white))
            tv_none.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        } else if (v == tv_none) {
            securityType = 2
            tv_wpa.setBackgroundColor(resources.getColor(R.color.white))
            tv_wpa.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            tv_wep.setBackgroundColor(resources.getColor(R.color.white))
            tv_wep.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            tv_none.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
            tv_none.setTextColor(resources.getColor(R.color.white))
        } else if (v == chk_hidden) {
            // By the time the click listener runs, isChecked already holds the toggled state.
            isHidden = chk_hidden.isChecked
        }
    }

    /**
     * Checks run in order, SSID first, and stop at the first failure. Only that field is marked,
     * toasted and focused. Whitespace-only input counts as empty; an open network needs no password.
     */
    private fun validate(): Boolean {
        val ssid = edt_ssid.text.trim().toString()
        val password = edt_password.text.trim().toString()

        if (ssid.isEmpty()) {
            edt_ssid.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_ssid_empty)
            edt_ssid.requestFocus()
            return false
        } else if (password.isEmpty() && securityType != 2) {
            edt_password.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_password_empty)
            edt_password.requestFocus()
            return false
        }
        return true
    }

    /**
     * Supplies the layout whose synthetic views, such as edt_ssid and chk_hidden, this class uses.
     */
    override fun getLayout(): Int {
        return R.layout.activity_qr_code_input_wifi
    }
}
