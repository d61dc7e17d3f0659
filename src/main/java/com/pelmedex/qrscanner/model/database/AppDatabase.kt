/*
 * Room database for the History table, shared as one lazily built instance that exposes a
 * HistoryDao.
 */
package com.pelmedex.qrscanner.model.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelmedex.qrscanner.model.database.dao.HistoryDao
import com.pelmedex.qrscanner.model.database.entity.History

@Database(
    entities = [History::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getHistoryDao(): HistoryDao

    companion object {
        private var mInstance: AppDatabase? = null
        private var DB_NAME = "database.db"

        /**
         * Synchronized so that concurrent first calls build only one database; using
         * applicationContext keeps the instance from holding an Activity.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            if (mInstance == null) {
                // If the version number is raised without a migration, Room drops and recreates
                // the tables, and stored history is lost.
                mInstance = Room
                    .databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java, DB_NAME
                    )
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return mInstance!!
        }
    }
}
