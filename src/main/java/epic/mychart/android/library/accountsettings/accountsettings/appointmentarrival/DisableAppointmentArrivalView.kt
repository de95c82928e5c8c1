/*
 * Shows a full-screen confirmation screen in Compose that lets the user turn off appointment
 * arrival monitoring. The Launcher builds an intent that hosts a fresh instance inside
 * ComponentActivity. The content passes a title, a header image, a body and two buttons to
 * CapturedWorkflowView. The primary action clears the stored setting, stops monitoring, sends a
 * settings-changed local broadcast, marks the host activity's result OK and closes. Both cancel
 * paths only close, so the setting and the result stay unchanged.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.ComposableViewComponent
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager
import epic.mychart.android.library.utilities.LocationUtil

/**
 * Component for disabling appointment arrival monitoring
 */
class DisableAppointmentArrivalView : ComposableViewComponent() {
    /**
     * Each createIntent call builds a new instance with no arguments, so the screen carries
     * nothing over from its caller.
     */
    companion object Launcher {
        /**
         * Public method for building up the intent to launch into this component
         * The intent will be placed in an Activity for managing display of this component
         *
         * @param context the context provided from the calling activity
         * @return the intent to launch into this component
         */
        fun createIntent(context: Context): Intent {
            val component = DisableAppointmentArrivalView()
            return ComponentActivity.makeIntent(context, component)
        }
    }

    /**
     * The empty title is intentional here, because the visible title string is passed to
     * CapturedWorkflowView as activityTitle instead.
     */
    @Composable
    override fun getTitle(): String = ""

    @Composable
    override fun ComposableContent(safeHorizontalPadding: Float) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The title is looked up from resources through the current composition context on
            // each composition.
            val title = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_title)

            // Lists the disable action first as a primary, negative-toned button and cancel second
            // as a secondary, neutral button; neither is ever disabled, since buttonDisabled is
            // null.
            CapturedWorkflowView(
                details = CapturedWorkflowDetails(
                    activityTitle = title,
                    headerImageContent = DisableAppointmentArrivalComposables.headerImageLambda(),
                    bodyContent = DisableAppointmentArrivalComposables.bodyLambda(),
                    buttonContent = {
                        val buttonTitle = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_action)
                        val buttonOnClick = remember(this@DisableAppointmentArrivalView) { { disableArrivalMonitoring() } }
                        val cancelButtonTitle = LocalContext.current.getString(R.string.wp_generic_button_title_cancel)
                        val cancelButtonOnClick = remember(this@DisableAppointmentArrivalView) { { closeComponent() } }
                        BasicButtonView(
                            listOf<ButtonDetail>(
                                ButtonDetail(
                                    text = buttonTitle,
                                    action = buttonOnClick,
                                    buttonPriority = ButtonPriority.PRIMARY,
                                    buttonTone = ButtonTone.NEGATIVE,
                                    buttonDisabled = null
                                ),
                                ButtonDetail(
                                    text = cancelButtonTitle,
                                    action = cancelButtonOnClick,
                                    buttonPriority = ButtonPriority.SECONDARY,
                                    buttonTone = ButtonTone.NEUTRAL,
                                    buttonDisabled = null
                                )
                            )
                        )
                    },
                    progressDots = null,
                    showCancelButton = true,
                    onCancelButtonPressed = remember(this@DisableAppointmentArrivalView) { { closeComponent() } }
                )
            )
        }
    }

    /**
     * The setting is written before the broadcast is sent, so anything that reacts to the
     * broadcast already finds arrival monitoring disabled.
     */
    private fun disableArrivalMonitoring() {
        LocationUtil.setAppointmentArrivalEnabled(false)
        AppointmentArrivalMonitoringManager.stopMonitoring(requireContext())
        BroadcastManager.sendLocalBroadcast(
            requireContext(),
            "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED"
        )
        // The result is set only when an activity is attached; RESULT_OK tells the launcher that
        // the setting changed, whereas the cancel paths leave the default result in place.
        activity?.setResult(Activity.RESULT_OK)
        closeComponent()
    }

    private fun closeComponent() {
        // When no component host is present, the call is skipped and the screen stays open.
        getComponentHost()?.closeComponentFragment(id)
    }
}
