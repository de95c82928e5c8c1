package epic.mychart.android.library.locales

import android.content.Context
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.Region
import com.brivitra.patientengagement.core.locales.Script
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer

/**
 * Implementation of [ServerLocaleSourceReader] that reads locale settings from a phonebook entry,
 * or from the web server's branded settings in a branded app.
 *
 * @constructor Accepts a single [IPEPhonebookEntry] to read from.
 */
class PhonebookLocaleSourceReader(private val phonebookEntry: IPEPhonebookEntry) : ServerLocaleSourceReader {
    override fun readDefaultLocale(context: Context): PELocale {
        // In a branded app with a web server instance, the branded settings take precedence and
        // the phonebook entry is ignored.
        if (MyChartManager.isBrandedApp() && WebServer.current != null) {
            return PELocale.fromString(WebServer.current!!.getBrandedDefaultLocale(context))
        }
        val defaultLanguage = phonebookEntry.defaultLanguage
        val region = parseRegion(phonebookEntry.formatterLocale)

        // An empty default language falls back to en-US, ignoring any region in formatterLocale.
        return if (defaultLanguage.isEmpty()) {
            PELocale.englishUS
        } else {
            PELocale(Language(defaultLanguage), region)
        }
    }

    override fun readLocales(context: Context): List<PELocale> {
        if (MyChartManager.isBrandedApp() && WebServer.current != null) {
            return PELocale.fromStringArray(WebServer.current!!.getBrandedAllowedLocales(context))
        }
        val languages = parseLanguages(phonebookEntry.allowedLanguages)
        val region = parseRegion(phonebookEntry.formatterLocale)

        return buildLocales(languages, region)
    }

    /**
     * Parses a raw comma-delimited list of languages into a list of [Language] instances.
     *
     * @param languages A comma-delimited list of languages.
     */
    private fun parseLanguages(languages: String): List<Language> {
        // Empty segments are dropped, so "en,,es" gives en and es. Segments are not trimmed.
        val parsedLanguages = languages.split(",").mapNotNull { if (it.isNotEmpty()) Language(it) else null }

        return if (parsedLanguages.isEmpty()) {
            // An empty or all-empty list still yields English, so the locale list is never empty.
            listOf(Language.english)
        } else {
            parsedLanguages
        }
    }

    /**
     * Parses a raw locale string containing region information into a [Region] instance.
     *
     * @param locale A string containing region information (e.g. 'en-US', 'zh-CH').
     */
    private fun parseRegion(locale: String): Region {
        val localeParts = locale.split("-")

        // Only the second dash-separated part is taken, so "en-US" gives US. A string without a
        // dash falls back to the United States.
        return if (localeParts.size < 2) {
            Region.unitedStates
        } else {
            Region(localeParts[1])
        }
    }

    /**
     * Given a [List] of [Language] instances and a region string, builds a [List] of [PELocale] instances.
     */
    private fun buildLocales(languages: List<Language>, region: Region): List<PELocale> {
        return languages.map {
            // Every locale shares the one region. Chinese also gets the simplified script, so "zh"
            // with region CN becomes a locale with language zh, region CN and simplified script.
            if (it == Language.chinese) PELocale(it, region, Script.simplifiedChinese) else PELocale(it, region)
        }
    }
}
