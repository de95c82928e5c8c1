package com.brivitra.patientengagement.core.locales

import android.os.LocaleList

/** The device's preferred languages as last seen by the app (a language tag list). */
object AndroidDeviceLocaleSettings {
    @JvmStatic
    var userPreferredLanguages: String = LocaleList.getDefault().toLanguageTags()
        private set

    @JvmStatic
    fun updateUserPreferredLanguages() {
        userPreferredLanguages = LocaleList.getDefault().toLanguageTags()
    }
}
