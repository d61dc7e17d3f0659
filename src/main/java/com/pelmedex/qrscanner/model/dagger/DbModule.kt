/*
 * Provides the Room database; it has no scope, but AppDatabase.getInstance returns the same
 * instance on each call.
 */
package com.pelmedex.qrscanner.model.dagger

import android.app.Application
import com.pelmedex.qrscanner.model.database.AppDatabase
import dagger.Module
import dagger.Provides

@Module
class DbModule {

    @Provides
    fun provideDb(app: Application): AppDatabase = AppDatabase.getInstance(app)

}
