package epic.mychart.android.library.webapp

import android.content.Context
import android.content.Intent

/** Opens the app's main screen on a patient context. */
object WebAppLauncher {
    const val EXTRA_PATIENT_INDEX = "WebAppLauncher.PatientIndex"
    const val EXTRA_PROXY_ONLY = "WebAppLauncher.ProxyOnly"

    @JvmStatic
    fun launchContext(context: Context, index: Int) = launch(context, index, false)

    @JvmStatic
    fun launchProxyContext(context: Context, index: Int) = launch(context, index, true)

    private fun launch(context: Context, index: Int, proxyOnly: Boolean) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_PATIENT_INDEX, index).putExtra(EXTRA_PROXY_ONLY, proxyOnly))
    }
}
