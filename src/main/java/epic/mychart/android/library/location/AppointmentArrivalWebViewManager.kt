/*
 * Runs the self-arrival check-in web workflow, reacting to state strings reported by the web view
 * and to query flags on page loads. The CheckInData given to the one-argument constructor is put
 * into the args bundle, and each callback reads it back under BUNDLE_KEY. With the no-argument
 * constructor, reads of that key find nothing, so the steps tied to one appointment are skipped.
 * Creating the view updates AppointmentLocationManager's redirect and loading flags before the
 * base class builds the view. State changes notify the check-in workflow listener and send two
 * local broadcasts so appointment lists and arrival status can refresh.
 */
package epic.mychart.android.library.location

import android.net.Uri
import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getParcelableCompat
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus
import epic.mychart.android.library.location.models.CheckInData
import epic.mychart.android.library.utilities.PreferenceUtils

class AppointmentArrivalWebViewManager : MyChartWebViewFragmentManager {
    companion object {
        private const val BUNDLE_KEY = "AppointmentArrivalBundleCheckinData"
    }

    /**
     * The Bundle becomes args, so later callbacks read the same check-in data back under
     * BUNDLE_KEY.
     */
    constructor(checkinData: CheckInData) : super() {
        Bundle().apply {
            putParcelable(BUNDLE_KEY, checkinData)
            args = this
        }
    }

    constructor() : super()

    override fun onCreateView(fragment: MyChartWebViewFragment) {
        // Both flags are set before super.onCreateView, so they already hold when the base class
        // starts building the view.
        AppointmentLocationManager.setWebViewRedirectPending(false)

        AppointmentLocationManager.setWebViewLoading(true)

        super.onCreateView(fragment)
    }

    override fun onWebViewStateChanged(fragment: MyChartWebViewFragment, state: String?) {
        val checkinData = args.getParcelableCompat(BUNDLE_KEY, CheckInData::class.java)
        // Branches are tried in order. A not-arrived, null or empty state returns at once, so no
        // broadcast is sent and super.onWebViewStateChanged is not called. For example,
        // "SelfArrivalCheckedIn" reports CHECKED_IN, then sends both broadcasts, then calls super.
        when {
            (state.equals("SelfArrivalNotArrived") || state.isNullOrEmpty()) -> {
                return
            }
            state == "SelfArrivalCheckedIn" -> {
                AppointmentLocationManager.getCheckInWorkflowListener()?.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.CHECKED_IN)
            }
            state == "SelfArrivalSignedIn" -> {
                AppointmentLocationManager.getCheckInWorkflowListener()?.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.SIGNED_IN)
            }
            else -> {
                // Any other state is an error: stop monitoring this appointment and blacklist it
                checkinData?.let { checkinData ->
                    AppointmentArrivalMonitoringManager.stopMonitoring(fragment.context, checkinData.getAppointmentId())
                    // The appointment id is added to the set stored under "wp_arrival_blacklist",
                    // and the set is written back; an id already in the set leaves it unchanged.
                    PreferenceUtils.getStringSet("wp_arrival_blacklist").apply {
                        add(checkinData.getAppointmentId())
                        PreferenceUtils.putStringSet("wp_arrival_blacklist", this)
                    }
                }
                // ERROR is reported even when no check-in data was stored, in which case the
                // monitoring and set steps above are skipped.
                AppointmentLocationManager.getCheckInWorkflowListener()?.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.ERROR)
            }
        }
        // The broadcasts are sent only when the fragment has a context; without one they are
        // skipped, but super is still called.
        fragment.context?.apply {
            BroadcastManager.sendLocalBroadcast(
                this,
                "epic.mychart.android.library.broadcast.AppointmentListFragment#ACTION_REFRESH_FUTURE_APPOINTMENTS"
            )
            BroadcastManager.sendLocalBroadcast(
                this,
                "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED"
            )
        }

        super.onWebViewStateChanged(fragment, state)
    }

    override fun onWorkflowCompleteAndClose(fragment: MyChartWebViewFragment) {
        AppointmentLocationManager.onCheckInWorkflowComplete(fragment.context)
        super.onWorkflowCompleteAndClose(fragment)
    }

    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, url: Uri?, isNewLoad: Boolean): Boolean {
        // Each flag is null when url is null and false when the parameter is absent; comparing
        // with == true treats both as not set. The when gives snoozed priority over
        // snoozeCancelled, and both over workflowCancelled, so a URL with
        // snoozed=true&workflowCancelled=true only snoozes.
        val isWorkflowCancelled = url?.getBooleanQueryParameter("workflowCancelled", false)
        val isSnoozed = url?.getBooleanQueryParameter("snoozed", false)
        val isSnoozeCancelled = url?.getBooleanQueryParameter("snoozeCancelled", false)
        val checkinData = args.getParcelableCompat(BUNDLE_KEY, CheckInData::class.java)
        return when {
            isSnoozed == true -> {
                checkinData?.let { checkinData ->
                    AppointmentArrivalMonitoringManager.snooze(
                        fragment.context,
                        checkinData.getMonitoringData()
                    )
                }
                // Unlike the two cancel branches, snoozing does not notify the check-in workflow
                // listener before closing the activity.
                fragment.activity?.finish()
                true
            }
            isSnoozeCancelled == true -> {
                // The listener hears of the cancellation before the snooze for this appointment is
                // cancelled and the activity closes.
                AppointmentLocationManager.getCheckInWorkflowListener()?.didCancelCheckInWorkflow()
                checkinData?.let { checkinData ->
                    AppointmentLocationManager.cancelSnooze(fragment.context, checkinData.getAppointmentId())
                }
                fragment.activity?.finish()
                true
            }
            isWorkflowCancelled == true -> {
                AppointmentLocationManager.getCheckInWorkflowListener()?.didCancelCheckInWorkflow()
                fragment.activity?.finish()
                true
            }
            else -> super.shouldOverrideAllowedPageLoad(fragment, url, isNewLoad)
        }
    }

    override fun allowPopupInterruption(): Boolean {
        return false
    }
}
