/*
 * Shows the saved history in one list with two tabs, scan (type 1) and create (type 2). Each tab
 * click recolours the tabs and observes HomeViewModel's history of that type, replacing the
 * adapter with each emitted list. Tapping an entry reopens it: a scan opens its detail screen, and
 * a created code reopens QRCodeGeneratorActivity with its stored texts.
 */
package com.pelmedex.qrscanner.view.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.model.database.entity.History
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.create.QRCodeGeneratorActivity
import com.pelmedex.qrscanner.view.adapters.HistoryAdapter
import com.pelmedex.qrscanner.viewmodel.HomeViewModel
import kotlinx.android.synthetic.main.activity_history.*
import org.jetbrains.anko.startActivity

/**
 * Lists the scan history (type 1) or the create history (type 2), one at a time, and reopens a
 * tapped entry.
 */
class HistoryActivity : BaseActivity(), View.OnClickListener {

    override fun getLayout(): Int = R.layout.activity_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        tv_scan.setOnClickListener(this)
        tv_create.setOnClickListener(this)
        // The scan tab is selected on start.
        loadHistory(1)
    }

    override fun onClick(v: View) {
        when (v) {
            tv_scan -> loadHistory(1)
            tv_create -> loadHistory(2)
        }
    }

    private fun loadHistory(type: Int) {
        selectTab(tv_scan, type == 1)
        selectTab(tv_create, type == 2)
        // ViewModelProvider hands back the same HomeViewModel for this activity on every call; a
        // null emission leaves the current adapter in place.
        ViewModelProvider(this).get(HomeViewModel::class.java).getHistory(type).observe(this, Observer {
            it?.let { list ->
                recyclerView.adapter = HistoryAdapter(list) { history -> onItemClick(history) }
            }
        })
    }

    private fun selectTab(tab: TextView, selected: Boolean) {
        val dark = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        val white = ContextCompat.getColor(this, R.color.white)
        // The selected tab is white on dark, the other dark on white.
        tab.setBackgroundColor(if (selected) dark else white)
        tab.setTextColor(if (selected) white else dark)
    }

    private fun onItemClick(history: History) {
        if (history.type == 1) {
            openQrDetailActivity(history.text, false)
        } else {
            // The extras carry the stored category and texts back with saveHistory false, whereas
            // the input screens pass true.
            startActivity<QRCodeGeneratorActivity>(
                "CategoryType" to history.category,
                "QrCodeText" to history.text,
                "HistoryText" to history.historyText,
                "saveHistory" to false
            )
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }
}
