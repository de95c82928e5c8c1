/*
 * Matches the device's locale list, in preference order, against the app's translated locales. The
 * result is kept until updatePreloginLocale is called.
 */
package com.brivitra.patientengagement.core.locales

import android.os.LocaleList

/** The locale used before sign-in: the first device locale the app is translated into. */
object PreloginLocaleManager {
    @JvmStatic
    var preloginLocale: PELocale = match()
        private set

    @JvmStatic
    fun match(): PELocale {
        val deviceLocales = LocaleList.getDefault()
        for (i in 0 until deviceLocales.size()) {
            val device = PELocale.fromLocale(deviceLocales[i])
            PELocale.translatedLocales.firstOrNull { it == device }?.let { return it }
            // Example: device es-MX has no exact match, but es-US has the same language and a null
            // script, so es-US wins.
            PELocale.translatedLocales.firstOrNull { it.languageAndScriptMatch(device) }?.let { return it }
        }
        return PELocale.englishUS
    }

    @JvmStatic
    fun updatePreloginLocale() {
        preloginLocale = match()
    }
}
