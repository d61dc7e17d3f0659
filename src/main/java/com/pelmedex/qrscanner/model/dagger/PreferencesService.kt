/*
 * Settings kept as delegated properties: a language value, a rating time seeded with the current
 * clock, sound and vibration switches given true, and two review flags.
 */
package com.pelmedex.qrscanner.model.dagger

import com.pelmedex.qrscanner.utils.booleanProperty
import com.pelmedex.qrscanner.utils.integerProperty
import com.pelmedex.qrscanner.utils.longProperty
import dagger.Module

@Module
class PreferencesService {

    var defaultLanguage by integerProperty()
    var ratingTime by longProperty(System.currentTimeMillis())

    var isSoundEnable by booleanProperty(true)
    var isVibrateEnable by booleanProperty(true)

    var isReadyForReview by booleanProperty()
    var isRatingDone by booleanProperty()

}
