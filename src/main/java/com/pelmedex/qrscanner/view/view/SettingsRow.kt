/*
 * Settings row that inflates view_settings_row. It takes its title from index 1 of the header
 * styleable and chooses its icon from a code at index 0. The chosen icon is loaded into iv_icon
 * through Glide rather than set directly.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.pelmedex.qrscanner.R

class SettingsRow @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs,defStyleAttr) {
    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.header)
            inflate(context, R.layout.view_settings_row, this)
            findViewById<TextView>(R.id.tv_title)
                .text = ta.getText(1)

            // The code attribute is compared as text against "1" to "6", and each value maps to
            // one fixed drawable; for example, "3" loads ic_setting_share. Any other value, or no
            // value, matches no branch and leaves iv_icon as the layout declares it.
            when(ta.getText(0)){
                "1"->{
                    Glide.with(context).load(R.drawable.ic_setting_feedback).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "2"->{
                    Glide.with(context).load(R.drawable.ic_rate_us).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "3"->{
                    Glide.with(context).load(R.drawable.ic_setting_share).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "4"->{
                    Glide.with(context).load(R.drawable.ic_setting_pro).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "5"->{
                    Glide.with(context).load(R.drawable.ic_setting_more).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
                "6"->{
                    Glide.with(context).load(R.drawable.ic_setting_permission).into(findViewById<AppCompatImageView>(R.id.iv_icon))
                }
            }
            // ta is released only after both reads and must not be used after this line.
            ta.recycle()
        }
    }
}
