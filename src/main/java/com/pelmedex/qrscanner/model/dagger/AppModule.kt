/*
 * Provides the application, a PreferencesService and a StringService, each created once per
 * component.
 */
package com.pelmedex.qrscanner.model.dagger

import android.app.Application
import com.orhanobut.hawk.Hawk
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: Application) {

    @Provides
    @Singleton
    fun provideApplication(): Application = app

    @Provides
    @Singleton
    fun providePreferenceService(): PreferencesService {
        // Hawk is built only once, and always before the PreferencesService instance is handed
        // out.
        if (!Hawk.isBuilt())
            Hawk.init(this.app).build()
        return PreferencesService()
    }

    @Provides
    @Singleton
    fun provideString(app: Application): StringService = StringService(app)

}
