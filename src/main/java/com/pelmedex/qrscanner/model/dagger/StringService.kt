/*
 * Resolves string resources by id through the held context, either plain or filled with format
 * arguments.
 */
package com.pelmedex.qrscanner.model.dagger

import android.content.Context

class StringService(private val appContext: Context) {

    fun getString(id: Int): String {
        return appContext.resources.getString(id)
    }

    fun getString(id: Int, vararg formatArgs: Any?): String {
        return appContext.getString(id, *formatArgs)
    }

}
