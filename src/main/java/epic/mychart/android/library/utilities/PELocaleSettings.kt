package epic.mychart.android.library.utilities

import android.content.Context
import com.brivitra.patientengagement.core.locales.PELocale

/**
 * The locale that the user chose for an organization (the language picker), kept per organization id.
 */
object PELocaleSettings {
    @JvmStatic
    fun saveLocale(orgId: String, code: String) {
        PreferenceUtils.putString(LocaleUtil.STORED_PREFERRED_LOCALE_KEY + orgId, code)
    }

    /** Forgets the organization's chosen locale and computes the locales again without it. */
    @JvmStatic
    fun clearLocale(context: Context, orgId: String) {
        PreferenceUtils.putString(LocaleUtil.STORED_PREFERRED_LOCALE_KEY + orgId, null)
        LocaleUtil.handleLocaleSwitch(context)
    }

    /** The organization's chosen locale, or null when none is saved. */
    @JvmStatic
    fun getSavedLocale(orgId: String): PELocale? =
        PreferenceUtils.getString(LocaleUtil.STORED_PREFERRED_LOCALE_KEY + orgId)?.ifEmpty { null }?.let { PELocale.fromString(it) }
}
