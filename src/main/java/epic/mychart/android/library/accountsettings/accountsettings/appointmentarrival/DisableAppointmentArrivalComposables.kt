/*
 * Supplies two composable lambdas for a screen about turning off appointment arrival. One draws a
 * fixed header image, and the other draws a body whose header is a plain string resource and whose
 * description is a resource formatted with the application's name. Both hand off to
 * BasicHeaderImageView and BasicBodyView.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager

object DisableAppointmentArrivalComposables {

    private object HeaderImageComposable {
        @Composable
        fun renderHeaderImage(resize: Boolean) {
            BasicHeaderImageView(R.drawable.appointmentarrival_onboardingimage)
        }
    }

    private object BodyComposable {
        @Composable
        fun renderBody() {
            val header =
                LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_header)
            val description =
                LocalContext.current.getString(
                    R.string.wp_account_settings_disable_appointment_arrival_description,
                    MyChartManager.getApplicationName(LocalContext.current))
            BasicBodyView(header, description)
        }
    }

    /**
     * Returns a lambda that forwards its Boolean argument to renderHeaderImage as resize.
     */
    fun headerImageLambda(): @Composable (Boolean) -> Unit {
        return {
            HeaderImageComposable.renderHeaderImage(it)
        }
    }

    /**
     * Each call returns a new lambda that renders the body when invoked inside a composition.
     */
    fun bodyLambda(): @Composable () -> Unit {
        return {
            BodyComposable.renderBody()
        }
    }

}
