/*
 * Hosts the Track My Health web page and links it to Health Connect or Google Fit. onCreate
 * registers a local receiver for device-platform updates, builds the job scheduler and permission
 * launcher, and picks the external source. startHealthLinksSync, called by the manager on each
 * page start, loads account info. The load callbacks set connected and syncEnabled, then call
 * checkConnectionStatus, which either starts Health Connect onboarding or shows the disconnect
 * dialog. The onboarding result returns through onActivityResult, and a device-platform broadcast
 * reloads the page and arranges for onPageFinished to clear the history.
 */
package epic.mychart.android.library.trackmyhealth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterOf

import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthlinks.ExternalAccountInfo
import epic.mychart.android.library.healthlinks.GoogleFitJobScheduler
import epic.mychart.android.library.healthlinks.HealthConnectUtils
import epic.mychart.android.library.healthlinks.HealthDataUploader
import epic.mychart.android.library.healthlinks.HealthLinksActivity.SourceWorkflow
import epic.mychart.android.library.utilities.PreferenceUtils

/**
 * A web view fragment with configuration to support Android Health Connect and Google Fit.
 */
internal class TrackMyHealthWebViewFragment : MyChartWebViewFragment() {

    /**
     * Set only in onCreate, and only when a context exists. Being lateinit, reading it before then
     * throws.
     */
    private lateinit var launcher: ActivityResultLauncher<Set<String>>
    private lateinit var jobScheduler: GoogleFitJobScheduler
    private lateinit var source: FlowsheetReadingExternalSource
    /**
     * True once account info exists for the source. It stops startHealthLinksSync from loading
     * again.
     */
    private var connected = false
    private var clearHistoryPending = false
    /**
     * Drops to false while Health Connect info loads alongside Google Fit, so
     * checkConnectionStatus waits for both loads.
     */
    private var syncEnabled = true
    /**
     * A successful load marks the fragment connected. A failed load is ignored, which leaves
     * connected false, so the next page start tries again.
     */
    private val healthLinksListener: HealthDataUploader.LoadCallback = object : HealthDataUploader.LoadCallback {
        override fun onLoaded() {
            connected = true
            checkConnectionStatus()
        }

        override fun onLoadFailed(error: PhonebookError?) {}
    }
    /**
     * A failure is treated like success, so a failed Health Connect load never blocks the Google
     * Fit path.
     */
    private val healthConnectListener: HealthDataUploader.LoadCallback = object : HealthDataUploader.LoadCallback {
        override fun onLoadFailed(error: PhonebookError?) {
            onLoaded()
        }

        override fun onLoaded() {
            syncEnabled = true
            checkConnectionStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code that TrackMyHealthFragmentManager passes to launchForResult for
        // onboarding.
        if (requestCode == 9791) {
            if (resultCode == Activity.RESULT_OK) {
                // The source switches to Health Connect before the workflow opens. A cancelled or
                // failed onboarding instead offers to disconnect the current source.
                source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                openHealthLinksWorkflow(SourceWorkflow.HEALTH_CONNECT_ONBOARDING)
            } else {
                showDisconnectDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup, including the lateinit fields, happens only when a context is available.
        context?.let {
            BroadcastManager.registerLocalReceiver(it, devicePlatformUpdateReceiver, intentFilterOf("UPDATE_DEVICE_PLATFORM"))
            jobScheduler = GoogleFitJobScheduler(it)

            // AndroidX requires registerForActivityResult to be called before the fragment is
            // started, which is why it happens here.
            launcher = registerForActivityResult(PermissionController.createRequestPermissionResultContract(), jobScheduler.permissionResultCallback)
            source = HealthConnectUtils.getExternalSource(it, jobScheduler)
            // An account already known for the source counts as connected, so startHealthLinksSync
            // skips loading.
            connected = ExternalAccountInfo.forSource(source) != null
        }
    }

    override fun onDestroy() {
        context?.let {
            // Pairs with the registration in onCreate, so the receiver does not outlive the
            // fragment.
            BroadcastManager.unregisterReceiver(it, devicePlatformUpdateReceiver)
        }
        super.onDestroy()
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        // The flag is set by devicePlatformUpdateReceiver. Clearing after the new page finishes
        // keeps that page and drops the entries with the old platform.
        if (clearHistoryPending) {
            // Clear the history stack so that we don't allow going back to the previous device platform URL.
            webView?.clearHistory()
            clearHistoryPending = false
        }
    }

    private fun checkConnectionStatus() {
        // Both loads must have finished. For example, with Google Fit and Health Connect enabled,
        // the Google Fit callback sets connected but syncEnabled is still false, so only whichever
        // callback finishes second gets past this check.
        if (!(connected && syncEnabled)) {
            return
        }

        val info = ExternalAccountInfo.forSource(source) ?: return
        // These two scheduler calls run even when the info is not yet loaded.
        jobScheduler.removeLinkedDevice(info)
        jobScheduler.promptForNewRows(info, this, launcher)
        // Unloaded info stops here, so no onboarding prompt and no dialog appear.
        if (!info.isLoaded) {
            return
        }

        // A linked Google Fit source, with Health Connect info loaded and Health Connect
        // available, goes to onboarding. The manager launches it for a result, and
        // onActivityResult handles what comes back.
        if (info.externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT
            && (jobScheduler.isLinked || jobScheduler.isSourceLinked(source))) {
            val healthConnectInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT)
            // If health connect is available, prompt the user to onboard in health connect
            if (healthConnectInfo?.isLoaded == true && HealthConnectUtils.isHealthConnectAvailable(context)) {
                val deepLink = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null)
                manager?.onEpicHttpRequest(this, deepLink, organization)
                return
            }
        }

        // Every other case reaches this call, and the dialog itself appears only when the source
        // is linked.
        showDisconnectDialog()
    }

    private fun showDisconnectDialog() {
        // If the source is not linked, nothing is shown.
        if (jobScheduler.isSourceLinked(source)) {
            // Ask the user what to do with the linked source
            val listener = object : AlertDialogHelper.AlertDialogListener {
                override fun onPositiveClick(dialogInterface: DialogInterface?, i: Int) {
                    // Removing this source's sync timestamp preference and reloading the page is
                    // the positive choice. The negative choice opens the disconnect workflow.
                    PreferenceUtils.remove(FlowsheetSourceUtils.getSyncTimestampPreferenceKey(source))
                    webView?.reload()
                }

                override fun onNegativeClick(dialogInterface: DialogInterface?, i: Int) {
                    openHealthLinksWorkflow(SourceWorkflow.JOB_SCHEDULER_DISCONNECT)
                }

                override fun onDismiss(dialog: DialogInterface?) {
                    // NOOP
                }
            }
            FlowsheetSourceUtils.showDisconnectDialog(context, source, listener)
        }
    }

    private fun openHealthLinksWorkflow(sourceWorkflow: SourceWorkflow) {
        // The workflow's value travels as the sourceWorkflow query parameter of a HEALTH_LINKS
        // deep link. The manager passes that link to its default handling, because it is not the
        // onboarding feature.
        val deepLink = DeepLinkManager.createDeepLink(
            "epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, hashMapOf("sourceWorkflow" to sourceWorkflow.value)
        )
        manager?.onEpicHttpRequest(this, deepLink, organization)
    }

    fun startHealthLinksSync() {
        // Once connected, page starts no longer trigger account loads.
        if (connected) {
            return
        }
        HealthDataUploader.loadAccountInfo(jobScheduler.getLinkedId(), source, healthLinksListener)
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isHealthConnectEnabled(context)) {
            // syncEnabled is cleared so that the Google Fit callback waits for the Health Connect
            // load, whose callback sets it back to true.
            syncEnabled = false
            HealthDataUploader.loadAccountInfo("", FlowsheetReadingExternalSource.HEALTH_CONNECT, healthConnectListener)
        }
    }

    /**
     * Reloads the web view with the device platform from the broadcast, or the fragment's own source if none is given.
     */
    private val devicePlatformUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Nothing happens when the web view has no URL. If the URL cannot be rewritten,
                // the page is not reloaded and the history flag stays unset.
                _webView?.url?.let { url ->
                    // Use device platform in the broadcast or the one calculated in the context of the fragment
                    val devicePlatform = intent?.getStringExtra("devicePlatform") ?: source.value.toString()
                    WebUtil.addOrUpdateQueryParamInUrl(url, "devicePlatform", devicePlatform)?.let { url ->
                        // Clear history so that users can't go "back" to the previous device platform version of the same page.
                        clearHistoryPending = true
                        _webView?.loadUrl(url)
                    }
                }
            }
    }

    internal companion object {
        @JvmStatic
        fun create(args: MyChartWebArgs?, lastUpdatedText: String?, buttonStyle: MyChartWebViewFragment.ButtonStyle, showPastVisits: Boolean, showTwoButtons: Boolean): TrackMyHealthWebViewFragment {
            val fragment = TrackMyHealthWebViewFragment()
            // The arguments bundle for MyChartWebViewFragment
            val bundle = Bundle()
            bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", args)

            // The manager that MyChartWebViewFragment uses
            val manager = TrackMyHealthFragmentManager()
            addBasePropertiesToBundle(bundle, manager, lastUpdatedText, buttonStyle, showPastVisits, showTwoButtons)
            fragment.arguments = bundle
            fragment._manager = manager
            return fragment
        }
    }
}
