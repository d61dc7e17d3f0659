/*
 * Shows a two-column grid of QR code kinds the user can create and opens the matching input screen
 * when one is tapped. The lazy mRecyclerView block configures the grid and its animation, then
 * subscribes to HomeViewModel's item list, and onCreate reads that property once to run it. Each
 * list emission builds a HomeAdapter whose click callback sends the item id to onItemClick, which
 * maps it to an input activity.
 */
package com.pelmedex.qrscanner.view.activity

import android.os.Bundle
import android.view.animation.LayoutAnimationController
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputContactActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputEmailActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputEventActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputLocationActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputMessageActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputPhoneActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputTextActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputUrlActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeInputWifiActivity
import com.pelmedex.qrscanner.view.adapters.HomeAdapter
import com.pelmedex.qrscanner.viewmodel.HomeViewModel
import kotlinx.android.synthetic.main.activity_category.*
import org.jetbrains.anko.startActivity

class QrCodeCategoryActivity : BaseActivity() {

    // Sets up the grid with its layout animation and loads the items on first access
    private val mRecyclerView by lazy {
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        val controller = LayoutAnimationController(this, null)
        // The delay is a fraction of the slide_up animation's length, so each child starts 8% of
        // that duration after the one before, in random order.
        controller.delay = 0.08f
        controller.order = LayoutAnimationController.ORDER_RANDOM
        controller.setAnimation(this, R.anim.slide_up)
        recyclerView.layoutAnimation = controller
        // The lazy value is just Unit from this call; the delegate only makes the setup run once,
        // on first read.
        loadCreateQRCodeList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        header.findViewById<TextView>(R.id.tv_title).text = getString(R.string.create_qr_code)
        header.findViewById<ImageButton>(R.id.iv_back).show()
        header.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }
        // Reading the property runs the lazy setup; without this line the grid is never configured
        // or filled.
        mRecyclerView
    }

    override fun getLayout(): Int {
        return R.layout.activity_category
    }

    private fun loadCreateQRCodeList() {
        ViewModelProvider(this).get(HomeViewModel::class.java)
            .getCreateQrCodesItems(this).observe(this, Observer {
                // A null emission is skipped, so any adapter already set stays in place.
                if (it != null) {
                    // Every non-null emission builds a fresh adapter and replaces the previous
                    // one.
                    val adapter = HomeAdapter(it) { id ->
                        onItemClick(id)
                    }
                    recyclerView.adapter = adapter
                }
            })
    }

    fun onItemClick(id: Int) {
        // Only ids 3 to 11 start a screen; any other id, for example 2, starts nothing.
        when (id) {
            3 -> startActivity<QRCodeInputEmailActivity>()
            4 -> startActivity<QRCodeInputMessageActivity>()
            5 -> startActivity<QRCodeInputLocationActivity>()
            6 -> startActivity<QRCodeInputEventActivity>()
            7 -> startActivity<QRCodeInputContactActivity>()
            8 -> startActivity<QRCodeInputPhoneActivity>()
            9 -> startActivity<QRCodeInputTextActivity>()
            10 -> startActivity<QRCodeInputWifiActivity>()
            11 -> startActivity<QRCodeInputUrlActivity>()
        }
        // Runs after the when for every id, including ones that started no activity.
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

}
