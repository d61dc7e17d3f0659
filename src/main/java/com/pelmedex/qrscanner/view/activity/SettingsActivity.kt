/*
 * Lets the user toggle sound and vibration, which are stored in preferencesService, and opens
 * feedback, rating, sharing, pro-version and more-apps actions through utility helpers. onCreate
 * seeds the switches from the stored values and registers this activity as the click listener for
 * the action rows. onClick then picks the action by which row view was clicked, and the permission
 * row shows an explanatory dialog instead.
 */
package com.pelmedex.qrscanner.view.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.fromHtml
import com.pelmedex.qrscanner.utils.goToMarket
import com.pelmedex.qrscanner.utils.getPro
import com.pelmedex.qrscanner.utils.isProAppInstall
import com.pelmedex.qrscanner.utils.moreApps
import com.pelmedex.qrscanner.utils.sendMail
import com.pelmedex.qrscanner.utils.share
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.visibleIf
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.alert

class SettingsActivity : BaseActivity(), View.OnClickListener {
    override fun getLayout(): Int {
        return R.layout.activity_settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        header.findViewById<ImageButton>(R.id.iv_back).show()
        header.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        // The stored value is applied before the listener is attached, so this initial set cannot
        // write back.
        row_sound.findViewById<SwitchCompat>(R.id.toggle).isChecked = preferencesService.isSoundEnable
        row_sound.findViewById<SwitchCompat>(R.id.toggle).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                preferencesService.isSoundEnable = isChecked
            }
        }

        row_vibrate.findViewById<SwitchCompat>(R.id.toggle).isChecked = preferencesService.isVibrateEnable
        row_vibrate.findViewById<SwitchCompat>(R.id.toggle).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                preferencesService.isVibrateEnable = isChecked
            }
        }

        row_feedback.setOnClickListener(this)
        row_rate_me.setOnClickListener(this)
        row_share_apps.setOnClickListener(this)

        // The pro row is hidden whenever the pro app is already installed on the device.
        row_get_pro_version.visibleIf(!isProAppInstall(this))
        row_get_pro_version.setOnClickListener(this)

        row_more_apps.setOnClickListener(this)
        row_permission.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Each branch compares the clicked view with a row view; a view matching no branch does
        // nothing.
        when (v) {
            row_feedback -> sendMail(this)
            row_rate_me -> goToMarket(this)
            row_share_apps -> share(this)
            row_get_pro_version -> getPro(this)
            row_more_apps -> moreApps(this)
            // Shows the permission text as HTML in an Anko dialog whose single button just closes
            // it.
            row_permission -> alert {
                title(getString(R.string.permission_title))
                message(fromHtml(getString(R.string.permission_message)))
                positiveButton(getString(R.string.ok_got_it)) { it.dismiss() }
            }.show()
        }
    }

}
