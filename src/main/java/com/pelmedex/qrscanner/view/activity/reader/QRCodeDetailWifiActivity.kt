/*
 * Shows the network from a scanned Wi-Fi code and tries to join it. onCreate parses the
 * "QrCodeText" extra with ZXing and fills four views: the SSID with its quotes stripped, the
 * password, the encryption type and a yes or no for hidden. The button reads the SSID, password
 * and encryption back from those views and calls connectToWifi. That method suggests the network
 * on Android Q and later, or adds and enables it on older versions. The button then opens the
 * system Wi-Fi settings screen whether or not that step succeeded.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.withoutQuotes
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.CenterButtonView
import com.pelmedex.qrscanner.view.view.HeaderView
import com.pelmedex.qrscanner.view.view.ValueView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.WifiParsedResult

class QRCodeDetailWifiActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_wifi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back)
            .show()
        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back)
            .setOnClickListener { finishWithSlideAnimation() }

        try {
            val rawQrCodeText = intent.getStringExtra("QrCodeText")
            val barcode = Result(
                rawQrCodeText,
                null,
                null,
                BarcodeFormat.QR_CODE
            )
            // If the text is not a Wi-Fi code, this cast throws, and the catch leaves all four
            // views empty and the button without a handler.
            val result = ResultParser.parseResult(barcode) as WifiParsedResult

            findViewById<ValueView>(R.id.ssid).apply {
                setTextValue(result.ssid.withoutQuotes())
            }

            findViewById<ValueView>(R.id.password).apply {
                setTextValue(result.password)
            }

            findViewById<ValueView>(R.id.network_encryption).apply {
                setTextValue(result.networkEncryption)
            }

            // The hidden flag is shown as the localized yes or no label rather than as true or
            // false.
            findViewById<ValueView>(R.id.hidden).apply {
                setTextValue(
                    if (result.isHidden) {
                        getString(R.string.label_yes)
                    } else {
                        getString(R.string.label_no)
                    }
                )
            }

            findViewById<CenterButtonView>(R.id.btnOpenInSetting).apply {
                setOnClickListener {
                    // connectToWifi catches its own exceptions, so the settings screen below still
                    // opens after any failure there.
                    connectToWifi(
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.ssid).getTextValue(),
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.password).getTextValue(),
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.network_encryption).getTextValue()
                    )

                    openSettingIntent(
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.ssid).getTextValue(),
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.password).getTextValue(),
                        this@QRCodeDetailWifiActivity.findViewById<ValueView>(R.id.network_encryption).getTextValue()
                        )
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the system Wi-Fi settings list, where the user can finish or check the connection. A
     * failed start is swallowed.
     */
    private fun openSettingIntent(ssid: String?, password: String?, encryption: String?) {
        try {
            Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                startActivity(this)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Sorts the encryption text into three cases: open ("nopass"), WEP, and any other value, which
     * is treated as a passphrase network. It then registers the network through the API that the
     * running Android version offers. Any exception ends the method without notice.
     */
    private fun connectToWifi(networkSSID: String, networkPass: String, encryption: String) {
        try {
            // "nopass" marks an open network, which is added without a passphrase.
            val isOpen = encryption.equals("nopass", true)
            // Both comparisons ignore case, so "wep" or "Nopass" match as well.
            val isWep = encryption.equals("WEP", true)
            val manager = applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Turns Wi-Fi on first when it is currently off, before the network is registered.
            if (!manager.isWifiEnabled) {
                manager.isWifiEnabled = true
            }

            // From Android Q on, apps suggest networks rather than adding them.
            // Suggestions cannot hold a WEP key, so a WEP network is left to the settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (isWep) return

                // Suggest an open network once, and a secured one both as WPA2 and as WPA3
                val wpa2Suggestion = WifiNetworkSuggestion.Builder()
                    .setSsid(networkSSID)
                    .apply { if (!isOpen) setWpa2Passphrase(networkPass) }
                    .build()

                val wpa3Suggestion = if (isOpen) null else WifiNetworkSuggestion.Builder()
                    .setSsid(networkSSID)
                    .setWpa3Passphrase(networkPass)
                    .build()

                val suggestionsList: MutableList<WifiNetworkSuggestion> = mutableListOf()
                suggestionsList.add(wpa2Suggestion)
                wpa3Suggestion?.let { suggestionsList.add(it) }

                // The system decides whether and when to join a suggested network, so this call
                // does not connect on its own.
                manager.addNetworkSuggestions(suggestionsList)
            } else {
                val conf = WifiConfiguration()
                // The legacy API wants the SSID and passphrase or WEP key in double quotes, e.g.
                // MyNet becomes "MyNet".
                conf.SSID = String.format("\"%s\"", networkSSID)
                // Open and WEP networks both use KeyMgmt NONE and differ only in whether a key is
                // stored in WEP slot 0. Every other encryption value is stored as the pre-shared
                // passphrase.
                when {
                    isOpen -> conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    isWep -> {
                        conf.wepKeys[0] = String.format("\"%s\"", networkPass)
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                    else -> conf.preSharedKey = String.format("\"%s\"", networkPass)
                }
                // addNetwork returns the id of the new network, and passing true to enableNetwork
                // asks to connect to it while disabling the other saved networks.
                val netId = manager.addNetwork(conf)
                manager.enableNetwork(netId, true)
            }
        } catch (_: Exception) {
        }
    }
}
