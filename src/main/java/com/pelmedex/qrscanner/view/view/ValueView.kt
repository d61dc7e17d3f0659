/*
 * Labelled value field that inflates view_value. It sets the label tv_to from ValueField index 0
 * and the value tv_to_values from index 1, and lets callers read and write the value text.
 */
package com.pelmedex.qrscanner.view.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelmedex.qrscanner.R

class ValueView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.view_value, this)
        attrs?.let {
            val ta= context.obtainStyledAttributes(it, R.styleable.ValueField)
            findViewById<TextView>(R.id.tv_to)
                .text= ta.getText(0)
            findViewById<TextView>(R.id.tv_to_values)
                .text= ta.getText(1)
            ta.recycle()
        }
    }

    /**
     * A null value clears the shown text.
     */
    fun setTextValue(value: String?) {
        findViewById<TextView>(R.id.tv_to_values).text = value
    }
    /**
     * Returns the current text as a String, giving an empty string rather than null when nothing
     * is shown.
     */
    fun getTextValue(): String {
        return findViewById<TextView>(R.id.tv_to_values).text.toString()
    }
}
