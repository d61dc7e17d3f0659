/*
 * Lists HomeItem entries in a RecyclerView using item_home_row. Each row gets its content by
 * assigning the item to the binding's item variable. A tap passes only the item's type to
 * onItemClick, not the item or its position.
 */
package com.pelmedex.qrscanner.view.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.databinding.ItemHomeRowBinding
import com.pelmedex.qrscanner.model.database.entity.HomeItem
import com.pelmedex.qrscanner.utils.inflate

class HomeAdapter(
    private val homeItemList: List<HomeItem>,
    private val onItemClick: (Int)-> Unit
) :
    RecyclerView.Adapter<HomeAdapter.HomeHolder>() {
    class HomeHolder(var bindingView: ItemHomeRowBinding) : RecyclerView.ViewHolder(bindingView.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeHolder {
        val view = parent.inflate(R.layout.item_home_row)
        return HomeHolder(ItemHomeRowBinding(view))
    }

    override fun onBindViewHolder(holder: HomeHolder, position: Int) {
        val item = homeItemList[position]
        with(holder.bindingView) {
            this.item = item
            // The listener is replaced on each bind, so a reused holder passes on the type of the
            // item it currently shows.
            holder.itemView.setOnClickListener {
                onItemClick.invoke(item.type)
            }
        }
    }

    override fun getItemCount(): Int {
        return homeItemList.size
    }
}
