/*
 * Shows a list of History records in a RecyclerView. onCreateViewHolder inflates item_history and
 * wraps it in ItemHistoryBinding. onBindViewHolder fills that binding from the record at the given
 * position, and a tap hands the record to onItemClick. The adapter only reads historyList and
 * never changes it.
 */
package com.pelmedex.qrscanner.view.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.databinding.ItemHistoryBinding
import com.pelmedex.qrscanner.model.database.entity.History
import com.pelmedex.qrscanner.utils.getIcon
import com.pelmedex.qrscanner.utils.inflate
import com.pelmedex.qrscanner.utils.toDisplayTime

class HistoryAdapter(
    private val historyList: List<History>,
    private val onItemClick: (History)-> Unit
) :
    RecyclerView.Adapter<HistoryAdapter.HistoryHolder>() {
    class HistoryHolder(var bindingView: ItemHistoryBinding) : RecyclerView.ViewHolder(bindingView.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        val view = parent.inflate(R.layout.item_history)
        return HistoryHolder(ItemHistoryBinding(view))
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        // position must lie in 0 until getItemCount(), which is historyList.size.
        val item = historyList[position]
        with(holder){
            with(bindingView) {
                this.item = item
                icon.setImageResource(getIcon(item.category))
                tvTitle.text = item.historyText
                tvTime.text= item.time.toDisplayTime()
            }
            // The listener is set again on every bind, so a recycled row reports the record it
            // shows now, not the one it held before.
            itemView.setOnClickListener {
                onItemClick.invoke(item)
            }
        }

    }

    override fun getItemCount(): Int {
        return historyList.size
    }
}
