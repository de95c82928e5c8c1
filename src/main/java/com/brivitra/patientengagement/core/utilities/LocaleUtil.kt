package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.locales.PELocale

object LocaleUtil {
    /** The app's current locale; en_US while no application component is registered. */
    @JvmStatic
    fun currentPELocale(): PELocale = getApplicationApi()?.currentLocale ?: PELocale.englishUS

    @JvmStatic
    fun defaultLocale(): PELocale = getApplicationApi()?.defaultLocale ?: PELocale.englishUS

    /** The app's resources in the given locale; null when they cannot be created. */
    @JvmStatic
    fun getLocalizedResources(context: Context, locale: PELocale): Resources? = runCatching {
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale.toLocale()) }
        context.createConfigurationContext(configuration).resources
    }.getOrNull()

    @JvmStatic
    fun getEnglishResources(context: Context): Resources =
        getLocalizedResources(context, PELocale.englishUS) ?: context.resources

    /** Whether the context lays out right to left. */
    @JvmStatic
    fun isRightToLeft(context: Context?): Boolean =
        context?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
