/*
 * Header that shows a title, a time and an icon. It takes their first values from the qr_header
 * attributes, and callers can replace each value later through the three setters.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.pelmedex.qrscanner.R

class QrCodeHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs,defStyleAttr) {
    init {
        // layout_input_header is inflated only inside this block, so the setters below work only
        // when the view was created with attributes; without them, the child lookups find nothing.
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.qr_header)
            inflate(context, R.layout.layout_input_header, this)

            // Styleable indexes: 2 is the title, 0 is the time text and 1 is the icon.
            findViewById<TextView>(R.id.tv_title)
                .text = ta.getText(2)
            findViewById<TextView>(R.id.tv_time)
                .text = ta.getText(0)
            val icon= ta.getDrawable(1)
            findViewById<ImageView>(R.id.iv_icon)
                .setImageDrawable(icon)
            ta.recycle()
        }
    }

    fun setHistoryValue(title:String){
        findViewById<TextView>(R.id.tv_title).text= title
    }

    fun setTime(time:String){
        findViewById<TextView>(R.id.tv_time).text= time
    }

    fun setIcon(icon:Int){
        findViewById<ImageView>(R.id.iv_icon).setImageResource(icon)
    }
}
