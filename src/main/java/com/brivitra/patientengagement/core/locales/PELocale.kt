package com.brivitra.patientengagement.core.locales

import java.io.Serializable
import java.util.Locale

/** A language with an optional region and script, as the portal names locales (e.g. "es-MX"). */
class PELocale @JvmOverloads constructor(
    val language: Language,
    val region: Region = Region.unspecified,
    val script: Script? = null
) : Serializable {

    /** The BCP 47 language tag, e.g. "en-US" or "zh-Hans-CN". */
    val code: String
        get() = listOfNotNull(language.code, script?.code, region.code.ifEmpty { null }).joinToString("-")

    /** The code that commands send as their locale (X-Epic-Locale). */
    val commandCode: String
        get() = code

    fun toLocale(): Locale = Locale.Builder().setLanguage(language.code).setRegion(region.code)
        .setScript(script?.code ?: "").build()

    fun languageAndScriptMatch(other: PELocale): Boolean = language == other.language && script == other.script

    override fun equals(other: Any?): Boolean =
        other is PELocale && other.language == language && other.region == region && other.script == script

    override fun hashCode(): Int = (language.hashCode() * 31 + region.hashCode()) * 31 + (script?.hashCode() ?: 0)
    override fun toString(): String = code

    companion object {
        @JvmStatic val englishUS = PELocale(Language.english, Region.unitedStates)
        @JvmStatic val englishGB = PELocale(Language.english, Region.unitedKingdom)
        @JvmStatic val arabicAE = PELocale(Language.arabic, Region.unitedArabEmirates)
        @JvmStatic val arabicSA = PELocale(Language.arabic, Region.saudiArabia)
        @JvmStatic val arabicLB = PELocale(Language.arabic, Region.lebanon)
        /** The pseudo-locale "qps" that commands use to show untranslated strings. */
        @JvmStatic val gibberish = PELocale(Language("qps"))
        /** No locale chosen. */
        @JvmStatic val unspecified = PELocale(Language(""))

        /** The locales the app's own strings are translated into. */
        @JvmStatic val translatedLocales: List<PELocale> = listOf(englishUS, PELocale(Language.spanish, Region.unitedStates))

        @JvmStatic
        fun fromLocale(locale: Locale): PELocale =
            PELocale(Language(locale.language), Region(locale.country), locale.script.ifEmpty { null }?.let { Script(it) })

        /** Parses "en_US", "en-US" or "zh-Hans-CN". */
        @JvmStatic
        fun fromString(value: String): PELocale = fromLocale(Locale.forLanguageTag(value.trim().replace('_', '-')))

        @JvmStatic
        fun fromStringArray(values: Array<String>): List<PELocale> = values.map { fromString(it) }
    }
}
