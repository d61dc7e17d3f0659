/*
 * Compound view that inflates view_image_textview into itself. When it is created from XML, it
 * fills its icon and title from the QRCodeHeaderViewItem attributes.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelmedex.qrscanner.R

class CenterButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.view_image_textview, this)

        // Index 0 of that styleable is read as the icon drawable and index 1 as the title. An
        // attribute left unset gives null and leaves that child empty.
        attrs?.let {
            val ta = context.obtainStyledAttributes(
                attrs, R.styleable.QRCodeHeaderViewItem
            )

            findViewById<ImageView>(R.id.iv_icon)
                .setImageDrawable(ta.getDrawable(0))

            findViewById<TextView>(R.id.tv_title)
                .text = ta.getText(1)

            ta.recycle()
        }
    }
}
