/*
 * Provides composable lambdas for the passcode screen: header images and a body with a title and
 * description, passed to the captured-workflow views.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R

object PasscodeComposables {
    /**
     * Ignores the Boolean argument and always draws the passcode drawable; altHeaderImage below
     * draws that same drawable.
     */
    val headerImage: (@Composable (Boolean) -> Unit) = {
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }

    val altHeaderImage: (@Composable (Boolean) -> Unit) = {
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }

    /**
     * Both strings come from LocalContext.current, so this lambda must run during composition.
     */
    val managePasscodeBody: (@Composable () -> Unit) = {
        BasicBodyView(
            title = LocalContext.current.getString(R.string.wp_account_settings_manage_passcode),
            subtitle = LocalContext.current.getString(R.string.wp_account_settings_manage_passcode_description)
        )
    }
}
