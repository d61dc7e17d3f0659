/*
 * Header bar that inflates view_header and reads the QRCodeHeaderViewItem styleable: index 0
 * becomes the back button's image and index 1 the title.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelmedex.qrscanner.R

class HeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_header, this)
        // When the view is built from code with no attributes, it keeps whatever view_header
        // itself declares.
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.QRCodeHeaderViewItem)
            findViewById<ImageButton>(R.id.iv_back)
                .setImageDrawable(ta.getDrawable(0))

            findViewById<TextView>(R.id.tv_title)
                .text = ta.getText(1)
            ta.recycle()
        }
    }

}
