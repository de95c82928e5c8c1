package com.brivitra.patientengagement.core.locales

object FormatterUtil {
    /** Arabic locales get formatted as English (GB), since their digits and dates are not supported. */
    @JvmStatic
    fun needsArabicHandling(locale: PELocale): Boolean = locale.language == Language.arabic
}
