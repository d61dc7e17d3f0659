/*
 * Room entity storing one history record, with each column named explicitly so that renaming a
 * property keeps the schema.
 */
package com.pelmedex.qrscanner.model.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class History(
    @ColumnInfo(name = "text") var text: String = "",
    @ColumnInfo(name = "time") var time: Long = 0,
    @ColumnInfo(name = "favorite") var isFavorite: Boolean = false,
    @ColumnInfo(name = "category") var category: Int = 0,
    @ColumnInfo(name = "type") var type: Int = 0,
    @ColumnInfo(name = "history_text") var historyText: String
) {
    /**
     * Left at 0, Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int = 0

}
