package com.pelmedex.qrscanner.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.model.database.entity.HomeItem

/**
 * The views of item_home_row, written by hand since no data binding compiler runs for this app;
 * setting the item fills the tile.
 */
class ItemHomeRowBinding(val root: View) {
    val icon: ImageView = root.findViewById(R.id.icon)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)

    var item: HomeItem? = null
        set(value) {
            field = value
            // A null item clears only the stored field; the tile keeps showing the last title and
            // icon.
            value?.let {
                tvTitle.text = it.title
                icon.setImageResource(it.icon)
            }
        }
}
