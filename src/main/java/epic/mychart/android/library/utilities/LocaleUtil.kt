/*
 * Decides which locale the app uses for display text, for command strings, and for formatting
 * dates, numbers, currency and phone numbers. Most getters fall back in order through an override,
 * the current server once loaded, the default server, and then the prelogin locale manager or
 * English (US). Formatter locales take their region from server formatter settings and their
 * language and script from the current display locale. When the device's preferred languages
 * change, handleLocaleSwitch recomputes the stored settings and asks the home page component to
 * reload its menu and feed. The two override properties are process-wide mutable state read by the
 * getters.
 */
package epic.mychart.android.library.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import android.telephony.PhoneNumberUtils
import android.text.Editable
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings
import com.brivitra.patientengagement.core.locales.FormatterUtil
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.LocaleSettings
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class LocaleUtil {

    companion object {

        /**
         * Prefers the current server's serverLocale, then parses its formatterLocale string, and
         * otherwise gives English (US); it does not check isLoaded and never consults the default
         * server.
         */
        @JvmStatic
        val serverLocale: PELocale
            get() {
                if (WebServer.current?.serverLocale != null) {
                    return WebServer.current?.serverLocale!!
                }
                return if (WebServer.current?.formatterLocale != null) {
                    PELocale.fromString(WebServer.current?.formatterLocale!!)
                } else {
                    PELocale.englishUS
                }
            }

        /**
         * Uses the current server only after it has loaded, then the default server, then English
         * (US).
         */
        @JvmStatic
        val defaultLocale: PELocale
            get() {
                WebServer.current?.let { server ->
                    if (server.isLoaded) {
                        return server.defaultLocale
                    }
                }

                WebServer.getDefaultServer()?.let { server ->
                    return server.defaultLocale
                }

                return PELocale.englishUS
            }

        /**
         * After the override, the current server counts only once loaded; with no server at all
         * the prelogin locale is used.
         */
        @JvmStatic
        val currentPELocale: PELocale
            get() {
                // currentLocaleOverride supersedes other locale settings
                currentLocaleOverride?.let { return it }

                WebServer.current?.let { server ->
                    if (server.isLoaded) {
                        return server.currentLocale
                    }
                }

                WebServer.getDefaultServer()?.let { server ->
                    return server.currentLocale
                }

                return PreloginLocaleManager.preloginLocale
            }

        /**
         * Same as currentPELocale except that a Mongolian current language is replaced by
         * PELocale.gibberish.
         */
        @JvmStatic
        val commandLocale: PELocale
            get() {
                return if (currentPELocale.language == Language.mongolian) {
                    PELocale.gibberish
                } else {
                    currentPELocale
                }
            }

        @JvmStatic
        val currentLocale: Locale
            get() {
                return currentPELocale.toLocale()
            }

        /**
         * Compares the device's language tag list with the value held in
         * AndroidDeviceLocaleSettings; any difference triggers a full locale switch.
         */
        @JvmStatic
        private fun doLocaleSwitchIfNeeded(context: Context) {
            val userPreferredLanguages: String = LocaleList.getDefault().toLanguageTags()
            if (userPreferredLanguages != AndroidDeviceLocaleSettings.userPreferredLanguages) {
                handleLocaleSwitch(context)
            }
        }

        @JvmStatic
        fun getCurrentLocaleAwareContext(context: Context): Context {
            // Runs before currentLocale is read so the returned context reflects freshly
            // recomputed settings.
            doLocaleSwitchIfNeeded(context)
            val locale = currentLocale
            return getLocaleAwareContext(context, locale)
        }

        @JvmStatic
        fun getLocaleAwareContext(context: Context, locale: Locale): Context {
            val resources = context.resources
            val config = Configuration(resources.configuration)
            // The Configuration is a copy of the passed context's resources configuration and is
            // modified before the new context is built from it.
            config.setLocale(locale)
            // Also changes the process-wide default Locale, so later formatting that relies on
            // Locale.getDefault() follows this locale.
            Locale.setDefault(locale)

            return context.createConfigurationContext(config)
        }

        @JvmStatic
        fun handleLocaleSwitch(context: Context) {
            recomputeLocales(context)

            // When no home page component is registered, only the recompute step happens.
            ComponentAPIProvider.componentAPIProvider.get(
                ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java
            )?.let {
                it.notifyReloadMenu(context)
                it.notifyFeedInvalidated(context)
            }

        }

        @JvmStatic
        val androidFormatterLocale: Locale
            get() {
                return formatterLocale.toLocale()
            }

        private fun getBaseFormatterLocale(): PELocale {
            if (MyChartManager.isBrandedApp()) {
                return getBaseFormatterLocaleForBrandedApp()
            }
            return getBaseFormatterLocaleForStandardApp()
        }

        /**
         * Branded apps look at the default server's serverLocale and ignore the formatterLocale
         * string.
         */
        private fun getBaseFormatterLocaleForBrandedApp(): PELocale {
            return WebServer.current?.serverLocale
                ?: WebServer.getDefaultServer()?.serverLocale
                ?: PELocale.englishUS
        }

        /**
         * Standard apps never consult the default server and end at the prelogin locale.
         */
        private fun getBaseFormatterLocaleForStandardApp(): PELocale {
            return WebServer.current?.serverLocale
                ?: WebServer.current?.formatterLocale?.let {
                    PELocale.fromString(it)
                }
                ?: PreloginLocaleManager.preloginLocale
        }

        /**
         * An override is returned as is, without the language merge below.
         */
        @JvmStatic
        val formatterLocale: PELocale
            get() {
                formatterLocaleOverride?.let { return it }

                var formatterLocale = getBaseFormatterLocale()

                (WebServer.current ?: WebServer.getDefaultServer())?.let {
                    it.customFormatterLocale?.let { locale ->
                        formatterLocale = locale
                    }
                }

                // Locales that need Arabic handling give English (GB) outright. Otherwise, for
                // example, a display locale with language fr and a base locale with region US give
                // language fr with region US.
                return if (FormatterUtil.needsArabicHandling(formatterLocale)) {
                    PELocale.englishGB
                } else {
                    formatterRegionWithCurrentLanguage(formatterLocale)
                }
            }

        /**
         * Unlike formatterLocale, this skips customFormatterLocale and the Arabic substitution.
         */
        @JvmStatic
        val currencyFormatterLocale: PELocale
            get() {
                formatterLocaleOverride?.let { return it }

                return formatterRegionWithCurrentLanguage(getBaseFormatterLocale())
            }

        /**
         * Keeps the display language and script, taking only the region from the formatter locale.
         */
        private fun formatterRegionWithCurrentLanguage(formatterLocale: PELocale): PELocale {
            val currentLocale = currentPELocale
            return PELocale(currentLocale.language, formatterLocale.region, currentLocale.script)
        }

        /**
         * Null means no override; a value set here wins over every server setting in
         * currentPELocale and everything derived from it.
         */
        @JvmStatic
        var currentLocaleOverride: PELocale? = null

        /**
         * Null means no override; read by both formatterLocale and currencyFormatterLocale.
         */
        @JvmStatic
        var formatterLocaleOverride: PELocale? = null

        @JvmField
        val STORED_PREFERRED_LOCALE_KEY: String = "STORED_PREFERRED_LOCALE#"

        /**
         * Returns null unless the application component reports an internal build, and also when
         * no server is available.
         */
        @JvmStatic
        fun getCurrentLocaleSettingsForDebug(): LocaleSettings? {
            if (ComponentAPIProvider.componentAPIProvider.get(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )?.isInternalBuild() == true
            ) {
                WebServer.current?.let { server ->
                    if (server.isLoaded) {
                        return server.localeSettings
                    }
                }

                WebServer.getDefaultServer()?.let { server ->
                    return server.localeSettings
                }
            }
            return null
        }

        // true if the order of elements in a month-day date format is month first, false if day first
        @JvmStatic
        fun isOrderMonthWeekday(): Boolean {
            // These three locales are decided here without reading the date pattern.
            if (currentPELocale in listOf(PELocale.arabicAE, PELocale.arabicSA, PELocale.arabicLB)) {
                // These Arabic locales are treated as day first
                return false
            }

            val format = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MONTH_DATE_SHORT)

            // This only works for SimpleDateFormats, since they are the only type that .toPattern is available for.
            if (format is SimpleDateFormat) {
                val pattern = format.toPattern()

                // if the pattern is null or whitespace, fall back to month first
                if (!StringUtils.isNullOrWhiteSpace(pattern)) {
                    // Lowercasing makes "M" and "m" count alike, so "MMM d" gives true and "d MMM"
                    // gives false; any other first character, such as "y" or a quote, falls
                    // through to true.
                    val firstChar = pattern.substring(0, 1).lowercase()
                    if (firstChar == "m") {
                        return true
                    } else if (firstChar == "d") {
                        return false
                    }
                }
            }

            return true
        }

        @JvmStatic
        fun formatNumber(phoneNumber: Editable): CharSequence? {
            // Normalizing strips formatting characters before the number is reformatted for the
            // country of androidFormatterLocale; PhoneNumberUtils.formatNumber returns null when
            // it cannot format the number.
            val normalizedPhoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber.toString())
            return PhoneNumberUtils.formatNumber(
                normalizedPhoneNumber,
                androidFormatterLocale.country
            )
        }

        /**
         * A standard app with no current server gets a new empty list rather than the default
         * server's locales.
         */
        @JvmStatic
        fun getAllowedLocales(context: Context): List<PELocale> {
            WebServer.current?.let { server ->
                return server.getAllowedLocales(context)
            }

            if (MyChartManager.isBrandedApp()) {
                WebServer.getDefaultServer()?.let { server ->
                    return server.getAllowedLocales(context)
                }
            }

            return ArrayList()
        }

        /**
         * Follows the same server choice as getAllowedLocales; the prelogin fallback ignores
         * deviceLocales.
         */
        @JvmStatic
        fun match(context: Context, deviceLocales: List<PELocale>): PELocale {
            WebServer.current?.let { server ->
                return server.matchDeviceLocales(context, deviceLocales)
            }

            if (MyChartManager.isBrandedApp()) {
                WebServer.getDefaultServer()?.let { server ->
                    return server.matchDeviceLocales(context, deviceLocales)
                }
            }

            return PreloginLocaleManager.match()
        }

        /**
         * Device languages are refreshed first, then the current server and prelogin locales are
         * updated.
         */
        @JvmStatic
        fun recomputeLocales(context: Context) {
            AndroidDeviceLocaleSettings.updateUserPreferredLanguages()
            WebServer.current?.updateLocales(context)
            PreloginLocaleManager.updatePreloginLocale()
        }

    }

    /**
     * Handles locale broadcasts unless LocaleSwitchPolicy says to ignore them for this context.
     */
    class LocaleSwitchReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!LocaleSwitchPolicy.shouldIgnoreLocaleSwitch(context)) {
                handleLocaleSwitch(context)
            }
        }
    }

}
