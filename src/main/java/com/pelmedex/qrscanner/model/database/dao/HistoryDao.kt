/*
 * Reads, inserts and clears History rows through Room-generated queries.
 */
package com.pelmedex.qrscanner.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.pelmedex.qrscanner.model.database.entity.History

@Dao
interface HistoryDao {

    @Query("SELECT * FROM History WHERE type = :type order by id desc")
    fun getAllHistoryRecord(type: Int): List<History>

    @Insert
    fun insertHistoryRecord(record: History): Long

    @Insert
    fun insertMultipleHistoryRecord(vararg record: History): List<Long>

    @Query("DELETE FROM History")
    fun deleteAll()

}
