package com.pelmedex.qrscanner.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.model.database.entity.History

/**
 * The views of item_history, written by hand since no data binding compiler runs for this app.
 */
class ItemHistoryBinding(val root: View) {
    val icon: ImageView = root.findViewById(R.id.icon)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvTime: TextView = root.findViewById(R.id.tv_time)

    /**
     * A plain holder: setting it changes no view, so the caller fills the icon, title and time
     * itself.
     */
    var item: History? = null
}
