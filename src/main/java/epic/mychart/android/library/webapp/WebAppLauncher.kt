package epic.mychart.android.library.webapp

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import epic.mychart.android.library.general.WPUser

/**
 * Opens the app's main screen on a patient context, and keeps which patient (proxy index) the web
 * app's session is on.
 */
object WebAppLauncher {
    const val EXTRA_PATIENT_INDEX = "WebAppLauncher.PatientIndex"
    const val EXTRA_PROXY_ONLY = "WebAppLauncher.ProxyOnly"

    /** The proxy index the web app was last put on; null until then (the active one). */
    private var webAppIndex: Int? = null

    /** The proxy index of the patient the web app's session is on. */
    @JvmStatic
    fun getSessionProxyIndex(): Int = webAppIndex ?: WPUser.getActiveProxyIndex()

    /** Puts the web app's session back on the patient at the proxy index (after a workflow used it). */
    @JvmStatic
    fun restoreSession(context: Context, index: Int) {
        webAppIndex = index
        val userContext = WPUser.getUserContext() ?: return
        WebSessionManager.updateCurrentSession(context, userContext, WPUser.getPatientContextAt(index), null)
    }

    @JvmStatic
    fun launchContext(context: Context, index: Int) = launch(context, index, false)

    @JvmStatic
    fun launchProxyContext(context: Context, index: Int) = launch(context, index, true)

    private fun launch(context: Context, index: Int, proxyOnly: Boolean) {
        webAppIndex = index
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_PATIENT_INDEX, index).putExtra(EXTRA_PROXY_ONLY, proxyOnly))
    }
}
