/*
 * Shows the splash image for three seconds and then replaces itself with HomeActivity. A Handler
 * posts mRunnable with that delay, and both onDestroy and onBackPressed remove the pending
 * callback so the home screen is not opened after the user leaves.
 */
package com.pelmedex.qrscanner.view.activity

import android.os.Bundle
import android.os.Handler
import com.bumptech.glide.Glide
import com.pelmedex.qrscanner.R
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    private var mDelayHandler: Handler? = null
    private val splashDelay: Long = 3000

    private val mRunnable = Runnable {
        // Skips the launch if the activity is already closing when the delay ends.
        if (!isFinishing) {
            startActivity<HomeActivity>()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Glide.with(this).load(R.drawable.splash).into(layout_main)
        mDelayHandler = Handler()
        mDelayHandler?.postDelayed(mRunnable, splashDelay)
    }

    override fun getLayout(): Int {
        return R.layout.activity_splash
    }

    override fun onDestroy() {
        // Drops the pending launch so it cannot run against a destroyed activity.
        mDelayHandler?.removeCallbacks(mRunnable)
        super.onDestroy()
    }

    override fun onBackPressed() {
        mDelayHandler?.removeCallbacks(mRunnable)
        super.onBackPressed()
    }
}
