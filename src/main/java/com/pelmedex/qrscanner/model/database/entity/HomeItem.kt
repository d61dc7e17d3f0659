/*
 * Data holder that pairs a title and a type with an icon value defaulting to 0.
 */
package com.pelmedex.qrscanner.model.database.entity

data class HomeItem(
    var title: String,
    val type: Int,
    val icon: Int = 0
)
