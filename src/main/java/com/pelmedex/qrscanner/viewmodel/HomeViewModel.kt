/*
 * Supplies the menu entries for the home and create-code screens and reads and writes History rows
 * through the injected AppDatabase. Each method builds a fresh MutableLiveData, fills it by
 * postValue and returns it, so callers must observe the result rather than read its value right
 * away. The database methods do their work inside doAsync and post from that background thread.
 * The db field is set during construction, so it is ready before any method can touch it.
 */
package com.pelmedex.qrscanner.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.model.QRCodeApplication
import com.pelmedex.qrscanner.model.database.AppDatabase
import com.pelmedex.qrscanner.model.database.entity.History
import com.pelmedex.qrscanner.model.database.entity.HomeItem
import android.content.Context
import javax.inject.Inject
import org.jetbrains.anko.doAsync

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Filled by the inject call in init; reading it before that call would throw
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var db: AppDatabase

    /**
     * The cast requires the running Application to be a QRCodeApplication; any other type throws
     * ClassCastException here.
     */
    init {
        (application as QRCodeApplication).appComponent.inject(this)
    }

    /**
     * Each entry pairs a localized label, an integer id and a drawable. List order is not id
     * order: the bar-code entry has id 5 but sits second.
     */
    fun getHomeItems(context: Context): MutableLiveData<List<HomeItem>> {
        val liveData = MutableLiveData<List<HomeItem>>()
        val allItemList = ArrayList<HomeItem>()
        allItemList.add(
            HomeItem(
                context.getString(R.string.scan_code),
                1,
                R.drawable.ic_scan
            )
        )

        allItemList.add(
            HomeItem(
                context.getString(R.string.scan_bar_code),
                5,
                R.drawable.ic_barcode
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.create_qr),
                2,
                R.drawable.ic_create
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.history),
                3,
                R.drawable.ic_history
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.settings),
                4,
                R.drawable.ic_settings
            )
        )
        // postValue hands the list to the main thread later, so liveData.value is still null when
        // this method returns; only observers see the list.
        liveData.postValue(allItemList)
        return liveData
    }

    /**
     * Ids run consecutively from 3 to 11, one per code kind, and none uses 1 or 2.
     */
    fun getCreateQrCodesItems(context: Context): MutableLiveData<List<HomeItem>> {
        val liveData = MutableLiveData<List<HomeItem>>()
        val allItemList = ArrayList<HomeItem>()
        allItemList.add(
            HomeItem(
                context.getString(R.string.email),
                3,
                R.drawable.ic_email
            )
        )

        allItemList.add(
            HomeItem(
                context.getString(R.string.message),
                4,
                R.drawable.ic_message
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.location),
                5,
                R.drawable.ic_location
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.event),
                6,
                R.drawable.ic_event
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.contact),
                7,
                R.drawable.ic_contact
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.telephone),
                8,
                R.drawable.ic_telephone
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.text),
                9,
                R.drawable.ic_text
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.wifi),
                10,
                R.drawable.ic_wifi
            )
        )
        allItemList.add(
            HomeItem(
                context.getString(R.string.url),
                11,
                R.drawable.ic_url
            )
        )
        liveData.postValue(allItemList)
        return liveData
    }

    fun saveDetailToDb(text: String, category: Int, type: Int, historyText: String): MutableLiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        // The insert runs on a background thread, so it finishes only after this method returns.
        // Callers can't assume the row exists yet; the returned LiveData gets true once it does.
        doAsync {
            // The timestamp is taken on the worker thread when the insert starts, not when this
            // method was called.
            val history = History(
                text,
                System.currentTimeMillis(),
                false,
                category,
                type,
                historyText
            )
            db.getHistoryDao().insertHistoryRecord(history)
            // Only true is ever posted, and only after the insert call returns.
            liveData.postValue(true)
        }
        return liveData
    }

    /**
     * Every call runs a new query and returns a new LiveData, so earlier observers get no later
     * rows.
     */
    fun getHistory(type: Int): MutableLiveData<List<History>> {
        val liveData = MutableLiveData<List<History>>()
        doAsync {

            try {
                // reversed flips the DAO's order, so rows returned as [A, B, C] are posted as [C,
                // B, A].
                val list = db.getHistoryDao().getAllHistoryRecord(type).reversed()
                liveData.postValue(list)
            } catch (e: Exception) {
                Log.d("", "")
            }
        }
        return liveData
    }
}
