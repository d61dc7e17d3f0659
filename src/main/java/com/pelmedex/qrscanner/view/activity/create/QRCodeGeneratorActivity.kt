/*
 * Shows a QR code built from the text in the launching intent, and lets the user save it to the
 * public Pictures folder or share it. onCreate encodes the "QrCodeText" extra into one bitmap
 * field, shows it and fills the header. The save and share buttons both route through onClick and
 * read that same field, so they depend on onCreate having encoded it first. The "CategoryType"
 * extra picks the title and icon, and when "saveHistory" is true the entry is also handed to
 * saveDetailToDatabase.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder
import androidmads.library.qrgenearator.QRGSaver

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.InterstitialUtils
import com.pelmedex.qrscanner.utils.shareImage
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toDisplayTime
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.utils.toastSuccess
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.CenterButtonView
import com.pelmedex.qrscanner.view.view.HeaderView
import com.pelmedex.qrscanner.view.view.QrCodeHeader
import com.google.zxing.WriterException

import java.io.File

class QRCodeGeneratorActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the encoded image shared by onCreate, saveToFile and shareBitmap; it stays null if
     * encoding throws.
     */
    private var bitmap: Bitmap? = null

    override fun getLayout(): Int {
        return R.layout.activity_qr_code_generator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar's back button is made visible here, and a tap on it leaves through
        // finishWithSlideAnimation.
        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back).show()
        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            // Missing extras fall back to empty text and false, so an intent without them still
            // renders a code and skips history.
            val data = intent.getStringExtra("QrCodeText") ?: ""
            val saveHistory = intent.getBooleanExtra("saveHistory", false)
            val qrCodeDimension = 150
            val qrCodeTextType: String = "TEXT_TYPE"
            // The text is encoded with no bundle, the "TEXT_TYPE" content type and 150 as the size
            // argument.
            val qrgEncoder = QRGEncoder(data, null, qrCodeTextType, qrCodeDimension)

            bitmap = qrgEncoder.encodeAsBitmap()

            findViewById<ImageView>(R.id.qrCode).setImageBitmap(bitmap)

            // initHeader and the review flag sit after encodeAsBitmap in the try block, so they
            // run only when encoding did not throw.
            initHeader(data, intent.getStringExtra("HistoryText") ?: "", saveHistory)
            preferencesService.isReadyForReview = true

        } catch (e: WriterException) {
            // A WriterException is only logged: the screen stays open with no image and no header,
            // and the button listeners below are still set.
            e.printStackTrace()
        }
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // identity.
        findViewById<CenterButtonView>(R.id.btnCreateQrCode).setOnClickListener(this)
        findViewById<CenterButtonView>(R.id.btnShare).setOnClickListener(this)

        // When sharedInstance is null no ad is requested; the completion callback is empty, so
        // nothing changes on screen after the ad.
        InterstitialUtils.sharedInstance?.showAdIfLoadForce(this,
            object : BaseActivity.AdCompleteListener {
                override fun onShowNextScreen() {

                }
            })
    }

    /**
     * Sets the header's history text and current time, then picks the title and icon from the
     * category. Values outside 3 to 11, including the default 0, match no branch and leave both
     * unchanged; for example, category 8 gives the telephone title and icon.
     */
    private fun initHeader(data: String, historyText: String, saveHistory: Boolean) {
        findViewById<QrCodeHeader>(R.id.layout_header).setHistoryValue(historyText)
        findViewById<QrCodeHeader>(R.id.layout_header).setTime(System.currentTimeMillis().toDisplayTime())
        when (intent.getIntExtra("CategoryType", 0)) {
            3 -> {
                supportActionBar?.setTitle(R.string.email)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_email)
            }
            4 -> {
                supportActionBar?.setTitle(R.string.message)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_message)
            }
            5 -> {
                supportActionBar?.setTitle(R.string.location)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_location)
            }
            6 -> {
                supportActionBar?.setTitle(R.string.event)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_event)
            }
            7 -> {
                supportActionBar?.setTitle(R.string.contact)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_contact)
            }
            8 -> {
                supportActionBar?.setTitle(R.string.telephone)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_telephone)
            }
            9 -> {
                supportActionBar?.setTitle(R.string.text)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_text)
            }
            10 -> {
                supportActionBar?.setTitle(R.string.wifi)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_wifi)
            }
            11 -> {
                supportActionBar?.setTitle(R.string.url)
                findViewById<QrCodeHeader>(R.id.layout_header).setIcon(R.drawable.ic_url)
            }
        }
        // Only when saveHistory is true is the entry passed on, with the same CategoryType value
        // read again and the history text.
        if (saveHistory) saveDetailToDatabase(
            data,
            intent.getIntExtra(
                "CategoryType",
                0
            ), 2, historyText
        )
    }

    private fun saveToFile() {
        try {
            // The current time in milliseconds forms the file name, so separate saves get distinct
            // names unless two fall in the same millisecond.
            val nowInMillis = System.currentTimeMillis()
            // create a File object for the output file
            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ), "QRCode_$nowInMillis.jpg"
            )
            // The result of createNewFile is ignored, so a file that already exists under this
            // name does not stop the save.
            file.createNewFile()
            // QRGSaver.save takes a directory ending in a separator and a name without extension,
            // so the ".jpg" is cut off here. For "QRCode_1700.jpg" the name passed is
            // "QRCode_1700".
            // A failed write reports the failure and stops before the success toast.
            if (!QRGSaver.save(
                file.parent + File.separator,
                file.name.substring(0, file.name.indexOf(".")),
                bitmap,
                QRGContents.ImageType.IMAGE_JPEG
            )) return toastError(R.string.qr_code_write_failed)
            toastSuccess(R.string.qr_code_save_success)
            // On success the path goes to the notification first, then to the media scanner below.
            showNotification(file.path)
            val paths = arrayOf(file.path)
            // let the media scanner index the saved image
            MediaScannerConnection.scanFile(applicationContext, paths, null, null)
        } catch (e: Exception) {
            // Any exception, such as one from creating the file, ends in the same failure toast as
            // a false result from the save.
            toastError(R.string.qr_code_write_failed)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // Each branch looks its view up again and compares it with v; a click from any other
            // view matches nothing and does nothing.
            findViewById<CenterButtonView>(R.id.btnCreateQrCode) -> {
                saveToFile()
            }
            findViewById<CenterButtonView>(R.id.btnShare) -> {
                shareBitmap()
            }
        }
    }

    private fun shareBitmap(){
        try {
            // Written to the app's cache directory instead of the public Pictures folder that
            // saveToFile uses.
            val file = File(cacheDir, "QRCode.jpg")
            file.createNewFile()

            // The cache file is always the same name, so each share overwrites the previous image.
            // The share only starts when the save returns true; otherwise the failure is shown.
            if(QRGSaver.save(
                file.parent + File.separator,
                file.name.substring(0, file.name.indexOf(".")),
                bitmap,
                QRGContents.ImageType.IMAGE_JPEG
            )){
                shareImage(file)
            } else {
                toastError(R.string.qr_code_write_failed)
            }
        } catch (e: Exception) {
            // Any exception while creating or writing the file shows the same failure toast as a
            // failed save.
            toastError(R.string.qr_code_write_failed)
        }
    }
}
