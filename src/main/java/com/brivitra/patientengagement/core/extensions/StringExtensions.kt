package com.brivitra.patientengagement.core.extensions

import android.content.Context

import androidx.annotation.StringRes

import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.utilities.LocaleUtil

/**
 * Prepends the specified string to this string.
 *
 * @param aString The string to prepend.
 *
 * @return This string, prepended with the specified string.
 */
fun String.prepending(aString: String): String {
    return aString + this
}

/**
 * Labels this string with the specified string resource, optionally localized.
 *
 * @param context The context.
 * @param id The string resource ID.
 * @param locale The locale, or null to use the default locale.
 *
 * @return This string, labeled with the specified string resource.
 */
fun String.labeledWith(context: Context, @StringRes id: Int, locale: PELocale? = null): String {
    // Falls back to the context's own resources when no locale is given or no localized resources
    // are returned.
    val res = (if (locale != null) LocaleUtil.getLocalizedResources(context, locale) else null)
        ?: context.resources
    // This string is passed as the format argument, so the resource is expected to hold a
    // placeholder for it.
    return res.getString(id, this)
}
