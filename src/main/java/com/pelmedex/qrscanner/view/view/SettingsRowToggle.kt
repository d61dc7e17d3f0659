/*
 * Toggle variant of the settings row that inflates view_settings_row_toggle. It uses the same
 * header styleable indexes: 1 is the title and 0 is an icon code.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.pelmedex.qrscanner.R

class SettingsRowToggle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs,defStyleAttr) {
    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.header)
            inflate(context, R.layout.view_settings_row_toggle, this)
            findViewById<TextView>(R.id.tv_title)
                .text = ta.getText(1)

            // Only "1" (ic_setting_sound) and "2" (ic_setting_vibrate) are recognised; any other
            // code loads no icon.
            when(ta.getText(0)){
                "1"->{
                    Glide.with(context).load(R.drawable.ic_setting_sound).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "2"->{
                    Glide.with(context).load(R.drawable.ic_setting_vibrate).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
            }
            ta.recycle()
        }
    }
}
