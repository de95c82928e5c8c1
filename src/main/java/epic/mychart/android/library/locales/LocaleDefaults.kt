package epic.mychart.android.library.locales

import android.content.res.Resources
import com.brivitra.patientengagement.core.locales.PELocale

/**
 * Where the language picker finds the device's own (system) locale, which its "system default" row stands for.
 */
object LocaleDefaults {
    fun interface SystemLocaleProvider {
        fun getSystemLocale(): PELocale
    }

    /** The first language of the device's settings, whatever locale the app applies to itself. */
    val systemLocaleProvider = SystemLocaleProvider { PELocale.fromLocale(Resources.getSystem().configuration.locales[0]) }
}
