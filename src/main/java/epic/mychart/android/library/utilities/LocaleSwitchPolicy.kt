package epic.mychart.android.library.utilities

import android.content.Context

/**
 * When a change of the device's languages leaves the app's locales alone.
 */
object LocaleSwitchPolicy {
    /** A custom locale set in the app preferences supersedes the device's languages. */
    @JvmStatic
    fun shouldIgnoreLocaleSwitch(context: Context): Boolean = LocaleUtil.currentLocaleOverride != null
}
