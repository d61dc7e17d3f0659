package com.pelmedex.qrscanner.utils

import android.content.Context
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

object Utils {

    private const val BANNER_AD_UNIT = "ca-app-pub-0000000000000000/0000000001"

    /**
     * Puts the banner into its container and asks for an ad; where none loads the container stays
     * empty.
     */
    fun showBannerAd(adView: AdView, container: LinearLayout, context: Context) {
        adView.adUnitId = BANNER_AD_UNIT
        adView.setAdSize(AdSize.BANNER)
        // Emptied first, so a repeated call with the same adView detaches it before adding it
        // again; addView throws for a child that still has a parent.
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    // The texts below are the standard payloads that ZXing's ResultParser reads back: MECARD,
    // MATMSG, VEVENT, geo:, SMSTO:, tel: and WIFI:.

    /**
     * Backslash-escapes the characters that end or split a field of a MECARD, MATMSG or WIFI text.
     */
    private fun escape(value: String): String = value.replace(Regex("""([\\;,:"])"""), """\\$1""")

    /**
     * Each field is escaped, e.g. the name Lee;Ann becomes Lee\;Ann, so a semicolon cannot end the
     * field early.
     */
    fun getQrCodeTextContact(name: String, address: String, phone: String, email: String): String =
        "MECARD:N:${escape(name)};ADR:${escape(address)};TEL:${escape(phone)};EMAIL:${escape(email)};;"

    fun getQrCodeTextEmail(email: String, subject: String, body: String): String =
        "MATMSG:TO:${escape(email)};SUB:${escape(subject)};BODY:${escape(body)};;"

    /**
     * Start and end are given as yyyyMMdd'T'HHmmss, local time.
     */
    fun getQrCodeTextEvent(title: String, location: String, description: String, start: String, end: String): String =
        "BEGIN:VEVENT\nSUMMARY:$title\nLOCATION:$location\nDESCRIPTION:$description\nDTSTART:$start\nDTEND:$end\nEND:VEVENT"

    fun getQrCodeTextLocation(latitude: String, longitude: String, query: String): String =
        "geo:$latitude,$longitude?q=$query"

    fun getQrCodeTextMessage(number: String, message: String): String = "SMSTO:$number:$message"

    fun getQrCodeTextTelephone(number: String): String = "tel:$number"

    /**
     * securityType 0 is WPA, 1 WEP and 2 an open network.
     */
    fun getQrCodeTextWifi(ssid: String, password: String, securityType: Int, isHidden: Boolean): String {
        // Any value other than 0 or 1 means an open network; the password field is still written,
        // e.g. P:; when empty.
        val type = when (securityType) {
            0 -> "WPA"
            1 -> "WEP"
            else -> "nopass"
        }
        return "WIFI:T:$type;S:${escape(ssid)};P:${escape(password)};H:$isHidden;;"
    }
}
