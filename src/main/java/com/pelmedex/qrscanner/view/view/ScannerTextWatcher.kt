package com.pelmedex.qrscanner.view.view

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher whose callbacks do nothing, so the input screens override only afterTextChanged.
 */
open class ScannerTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Each callback has an empty body, so an override needs no call to super.
     */
    override fun afterTextChanged(s: Editable?) {
    }
}
