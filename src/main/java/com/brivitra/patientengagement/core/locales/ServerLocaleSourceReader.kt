package com.brivitra.patientengagement.core.locales

import android.content.Context

/** Reads the default and allowed locales of a server. */
interface ServerLocaleSourceReader {
    fun readDefaultLocale(context: Context): PELocale

    fun readLocales(context: Context): List<PELocale>
}
