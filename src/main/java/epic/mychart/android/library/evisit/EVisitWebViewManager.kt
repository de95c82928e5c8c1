package epic.mychart.android.library.evisit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.ContextProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.AppointmentParams
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.StringUtils2
import java.util.Locale

/**
 * Closes the e-visit page, and logs out, when the workflow finishes or the web view navigates to
 * another feature.
 */
class EVisitWebViewManager : MyChartWebViewFragmentManager()
{
    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            // Requires a current context with an organization and at least one user, and uses the
            // first user; otherwise the !! operators throw.
            val userContext = ContextProvider.get().getContext(ContextProvider.get().context!!.organization!!, ContextProvider.get().context!!.users!![0])
            val patientContext = ContextProvider.get().getContext(WebServer.current, WPUser.getCurrentUser(), WPUser.getActivePatientOrNull())

            val args = MyChartWebArgs(userContext!!, patientContext, "evisit", null, PEOrganizationInfo())

            val myChartTitle = BaseFeatureType.EVISIT.getName(context)
            return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, EVisitWebViewManager(), myChartTitle, MyChartWebViewFragment.ButtonStyle.CLOSE, true))
        }
    }

    /**
     * Whether to execute javascript, perform work or show a dialog before the activity closes.
     * In this implementation, we execute a call to Trigger the EVisitWorkflowController 'trigger before unload'
     * routine before continuing.
     *
     * @param fragment:  The fragment.
     * @param listener:  Callback to trigger the next step once javascript or work (if any) is completed.
     */
    override fun onWebViewWillClose(fragment: MyChartWebViewFragment, listener: MyChartWebViewFragment.OnAsyncActionCompleteListener?) {
        // The base close handling runs only once the JavaScript call reports completion, so the
        // page can finish its unload work first.
        fragment.runJavascript("\$\$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()", {
            super.onWebViewWillClose(fragment, listener)
        })
    }

    /**
     * Closes the page and activity when the workflow is ended or when the url leads to another feature
     *
     * @param fragment  The fragment containing fragment
     * @param url       The url being requested
     * @param isMainFrameLoaded True if the mainframe has already been loaded, false otherwise.
     * @return True if overridden and we handle it; false if we shouldn't handle it
     */
    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, url: Uri?, isMainFrameLoaded: Boolean): Boolean {
        // A "status" query value of "finished" ends the workflow: it shows the submitted toast and
        // closes.
        val updatedUrl = url?.getQueryParameter("status")
        if (updatedUrl == "finished") {
            Toast.makeText(fragment.context, R.string.wp_appointment_evisit_submitted, Toast.LENGTH_SHORT).show()
            fragment.logoutAndClose()
            return true
        }
        // Matches anywhere in the whole lowercased URL, query included. Locale.ROOT keeps the "i"
        // in "echeckin" from being mapped by locale rules such as Turkish casing. The checks run
        // in order: echeckin, visitslist, then visitdetails.
        val hasEcheckIn = url?.toString()?.lowercase(Locale.ROOT)?.contains("echeckin") ?: false
        val hasVisitslist = url?.toString()?.lowercase(Locale.ROOT)?.contains("visitslist") ?: false
        val hasVisitdetails = url?.toString()?.lowercase(Locale.ROOT)?.contains("visitdetails") ?: false
        // A missing csn becomes "", which sends visit details to the toast instead of a link.
        val csn = url?.getQueryParameter("csn") ?: ""

        // Each handled branch opens the target feature, logs out, closes, and returns true so the
        // web view does not load the URL itself.
        if (hasEcheckIn) {
            val appointmentParams = AppointmentParams.createDeepLinkParams(csn, true, null, true, false)
            DeepLinkManager.openDeepLink(fragment.requireContext(), DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.ECHECKIN, appointmentParams))
            fragment.logoutAndClose()
            return true
        }
        if (hasVisitslist) {
            DeepLinkManager.openDeepLink(fragment.requireContext(), DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.VISITS, null))
            fragment.logoutAndClose()
            return true
        }
        if (hasVisitdetails) {
            if (!StringUtils2.isNullOrEmpty(csn)) {
                val parameters = HashMap<String, String>()
                parameters["ecsn"] = csn
                DeepLinkManager.openDeepLink(fragment.requireContext(), DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT, parameters))
            }
            else
            {
                Toast.makeText(fragment.context, fragment.context?.getString(R.string.wp_cross_deployment_evisit_toast, CustomStrings.getString(fragment.requireContext(), CustomStrings.StringType.EVISIT_TITLE)), Toast.LENGTH_LONG).show()
            }
            fragment.logoutAndClose()
            return true
        }

        // Any other URL gets the default handling.
        return super.shouldOverrideAllowedPageLoad(fragment, url, isMainFrameLoaded)
    }
}
