/*
 * Starts the app by initialising Firebase and vector-resource support, then building the Dagger
 * component from an AppModule that holds this application. Other classes reach that component
 * through appComponent.
 */
package com.pelmedex.qrscanner.model

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.pelmedex.qrscanner.model.dagger.ApiComponent
import com.pelmedex.qrscanner.model.dagger.AppModule
import com.pelmedex.qrscanner.model.dagger.DaggerApiComponent
import com.google.firebase.FirebaseApp

class QRCodeApplication : MultiDexApplication() {

    private lateinit var mAppComponent: ApiComponent

    override fun onCreate() {
        super.onCreate()

        MultiDex.install(this)

        FirebaseApp.initializeApp(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        mAppComponent = DaggerApiComponent
            .builder()
            .appModule(
                AppModule(this)
            )
            .build()
    }

    /**
     * Reading this before onCreate has run throws, because the lateinit backing field is still
     * unassigned.
     */
    val appComponent: ApiComponent
        get() = mAppComponent

}
