package com.brivitra.patientengagement.core.locales

import android.content.Context
import android.os.LocaleList

/**
 * A server's locales: its default and allowed locales as its [ServerLocaleSourceReader] reads them, and the
 * current one, matched from the device's languages.
 */
class LocaleSettings(private val reader: ServerLocaleSourceReader) {
    var defaultLocale: PELocale = PELocale.englishUS
        private set
    var allowedLocales: List<PELocale> = listOf(PELocale.englishUS)
        private set
    var currentLocale: PELocale = PELocale.englishUS
        private set

    /** Reads the server's locales again; a chosen locale that the server allows wins over the device's. */
    fun update(context: Context, chosenLocale: PELocale?) {
        defaultLocale = reader.readDefaultLocale(context)
        allowedLocales = reader.readLocales(context)
        val deviceLocales = LocaleList.getDefault().let { list -> (0 until list.size()).map { PELocale.fromLocale(list[it]) } }
        currentLocale = chosenLocale?.takeIf { it in allowedLocales } ?: match(deviceLocales)
    }

    /** The first device locale the server allows (exactly, else by language and script), else the default. */
    fun match(deviceLocales: List<PELocale>): PELocale {
        for (device in deviceLocales) {
            allowedLocales.firstOrNull { it == device }?.let { return it }
            allowedLocales.firstOrNull { it.languageAndScriptMatch(device) }?.let { return it }
        }
        return defaultLocale
    }
}
