/*
 * Shows the home screen as a two-column grid of menu items from HomeViewModel and routes each
 * tapped item to the scanner, categories, history or settings screen. The lazy homeRecyclerView
 * sets up the list and starts loading, and onCreate triggers it once by reading it. Scans started
 * through the zxing fallback return via onActivityResult, which may vibrate and then opens the
 * detail screen. updateDownloadCompleted offers a restart once an app update has downloaded.
 */
package com.pelmedex.qrscanner.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.animation.LayoutAnimationController

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.vibrate
import com.pelmedex.qrscanner.view.activity.reader.CaptureActivityPortrait
import com.pelmedex.qrscanner.view.activity.reader.QRCodeScanActivity
import com.pelmedex.qrscanner.view.adapters.HomeAdapter
import com.pelmedex.qrscanner.viewmodel.HomeViewModel
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.startActivity

class HomeActivity : BaseActivity() {

    /**
     * The lazy value is Unit, so reading it only runs this setup, at most once per activity
     * instance.
     */
    private val homeRecyclerView by lazy {
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        val layoutAnimationController =
            LayoutAnimationController(this, null).apply {
                // Each child's animation starts 0.08 of the animation duration after the previous
                // one, in random order.
                delay = 0.08f
                order = LayoutAnimationController.ORDER_RANDOM
                setAnimation(this@HomeActivity, R.anim.slide_up)
            }
        recyclerView.layoutAnimation = layoutAnimationController
        loadHomeItemList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Reading the lazy property runs the recycler setup and data loading; later reads do
        // nothing.
        getHomeRecyclerView()
    }

    private fun getHomeRecyclerView() {
        homeRecyclerView
    }

    private fun loadHomeItemList() {
        val homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // Every emission builds a new adapter and replaces the old one, while a null emission
        // keeps the current adapter.
        homeViewModel.getHomeItems(this).observe(this, Observer {
            it?.let {
                val adapter = HomeAdapter(it) {
                    onItemClick(it)
                }
                recyclerView.adapter = adapter
            }
        })
    }

    fun onItemClick(type: Int) {
        when (type) {
            // Items 1 and 5 both open the scanner
            1, 5 -> {
                // Builds a Play services detector only to check whether it is operational, then
                // releases it; if it is not operational, the zxing scanner is launched instead.
                if (BarcodeDetector.Builder(this).build().run { isOperational.also { release() } }) {
                    startActivity<QRCodeScanActivity>()
                } else {
                    val integrator = IntentIntegrator(this).apply {
                        setOrientationLocked(true)
                        captureActivity = CaptureActivityPortrait::class.java
                        // The zxing scan result comes back through onActivityResult below.
                        setBeepEnabled(preferencesService.isSoundEnable)
                    }
                    integrator.initiateScan()
                }
            }
            2 -> {
                startActivity<QrCodeCategoryActivity>()
            }
            3 -> {
                startActivity<HistoryActivity>()
            }
            4 -> {
                startActivity<SettingsActivity>()
            }
        }
        // This runs for every type, including unmatched ones, so the transition is applied even
        // when no screen opens.
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            val result: IntentResult? =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            if (result != null) {
                if (preferencesService.isVibrateEnable) {
                    vibrate(this)
                }
                openQrDetailActivity(result.contents, true)
            }
        }
    }

    override fun getLayout(): Int = R.layout.activity_home

    fun updateDownloadCompleted() {
        val snackbar = Snackbar.make(
            activity_main_layout,
            R.string.update_downloaded,
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(R.string.restart) {
            // If appUpdateManager is null, tapping restart does nothing.
            appUpdateManager?.completeUpdate()
        }
        snackbar.show()
    }
}
