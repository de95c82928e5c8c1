/*
 * Runs the one-shot action tied to a preference key when the user taps it: showing a dialog
 * fragment, clearing one or both layers of the WebView cache with a toast, or starting the
 * site-wide theme editor. The constructor passes everything to BasePreference, and the inherited
 * key picks the branch in performAction; keys without a branch do nothing.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipSelectorFragment

open class ActionPreference @JvmOverloads constructor(
    key: MyChartPreference,
    order: Int,
    optionalValue: Int? = null,
    defaultEnabled: Boolean = true,
    epicSubmittedEnabled: Boolean = true,
    selfSubmittedEnabled: Boolean = true,
) : BasePreference(key, order, optionalValue, defaultEnabled, epicSubmittedEnabled, selfSubmittedEnabled) {

    /**
     * The dialog and editor branches need an AppCompatActivity for its fragment manager or to
     * start from, so any other Context makes them return with no effect, while the cache branches
     * work with any Context.
     */
    open fun performAction(context: Context) {
        when (key) {
            MyChartPreference.About -> {
                val activity = context as? AppCompatActivity ?: return
                AboutDialogFragment.newInstance().show(activity.supportFragmentManager, "about")
            }
            MyChartPreference.ToolTips -> {
                val activity = context as? AppCompatActivity ?: return
                ToolTipSelectorFragment.getInstance().show(activity.supportFragmentManager, "tool tips")
            }
            MyChartPreference.ClearWebViewCache -> {
                // Clears both the RAM and disc layers, unlike the two branches below, which each
                // clear only one.
                WebViewDeepCache.fullClearRAMAndDisc()
                ToastUtil.makeText(context, "Cleared WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearRamWebViewCache -> {
                WebViewDeepCache.clearRAMResources()
                ToastUtil.makeText(context, "Cleared Ram WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearDiscWebViewCache -> {
                WebViewDeepCache.clearDiscResources()
                ToastUtil.makeText(context, "Cleared Disc WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.OpenSiteWideThemeEditor -> {
                val activity = context as? AppCompatActivity ?: return
                activity.startActivity(Intent(context, SiteWideThemeOverrideActivity::class.java))
            }
            else -> {}
        }
    }
}
