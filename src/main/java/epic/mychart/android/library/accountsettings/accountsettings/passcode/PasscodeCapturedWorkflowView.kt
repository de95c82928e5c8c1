package epic.mychart.android.library.accountsettings.accountsettings.passcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.ComposableViewComponent
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.Validator
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AddDeviceResponse
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.JsonParser
import epic.mychart.android.library.utilities.KeyStoreUtil
import epic.mychart.android.library.utilities.OrgUtils
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// A captured workflow for setting up or changing the passcode, hosted by ComponentActivity.
// The page is built from a header, a body and buttons passed to CapturedWorkflowView.
class PasscodeCapturedWorkflowView : ComposableViewComponent() {

    // These are the possible values for readSettingType()
    // .New implies we haven't set a passcode for this account yet
    // .Update implies we have and want to change it
    enum class PasscodeSettingType(val value: Int) {
        New(0),
        Update(1);
        companion object {
            /**
             * Any stored value that matches no entry falls back to New, so an unknown or missing
             * value opens the set-up flow.
             */
            fun fromValue(value: Int) = entries.find { it.value == value } ?: New
        }
    }

    // Builds an intent that opens this component with the given setting type.
    companion object {
        @JvmStatic
        fun createIntent(context: Context, passcodeSetting: PasscodeSettingType): Intent {
            val component = PasscodeCapturedWorkflowView()
            val args = Bundle()
            // This key must match the one read in readSettingType; a mismatch silently gives the
            // New flow.
            args.putInt("PASSCODE_SETTING_TYPE", passcodeSetting.value)
            component.arguments = args
            return ComponentActivity.makeIntent(context, component)
        }
    }

    @Composable
    override fun getTitle(): String {
        // We render our own title below.
        return ""
    }

    override fun shouldShowCloseButton(): Boolean {
        // CapturedWorkflowView renders its own title and/or close button
        // so we don't render them in the parent component.
        return false
    }

    override fun shouldShowTopBar(): Boolean {
        // CapturedWorkflowView handles its own navigation, so the parent's top bar is not needed.
        return false
    }

    // Reads the setting type from the arguments, defaulting to New.
    private fun readSettingType() : PasscodeSettingType {
        // Both a missing key and absent arguments resolve to New, so the key must match the one
        // written in createIntent.
        return PasscodeSettingType.fromValue(
            arguments?.getInt("PASSCODE_SETTING_TYPE", PasscodeSettingType.New.value)
                ?: PasscodeSettingType.New.value
        )
    }

    // We use this as a generic warning that passcode creation has failed.
    private fun showAddPasscodeFailure(){
        ToastUtil.makeText(requireContext(), R.string.wp_addpasscode_failed, Toast.LENGTH_SHORT).show()
    }

    // Registers this device for passcode login and stores the passcode.
    // Resumes with whether the registration succeeded.
    private suspend fun registerDevice(passcode: String): Boolean = suspendCoroutine { continuation ->
        val user = WPUser.getCurrentUser()
        // With no current user the username is an empty string rather than null.
        val username = user?.username.orEmpty()
        val authCode = ""
        SettingsSaver.addDevice(username, authCode, AccountDeviceProvider.getDeviceInfo(), object : SettingsSaver.Callback {
            override fun onSaved(data: String) {
                if (!StringUtils.isNullOrEmpty(data)) {
                    // The response is parsed only when it is non-empty; the else branch below
                    // handles the empty case.
                    val addDeviceResponse = JsonParser.parse(
                        data,
                        "AddDeviceResponse",
                        AddDeviceResponse::class.java)
                    if(addDeviceResponse.status == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED){
                        // Any exception from the key, username, passcode or token steps resumes
                        // with false, so the caller's loading flag is always cleared.
                        try {
                            // The key is created before the passcode and token are saved; if it
                            // throws, none of them is stored.
                            KeyStoreUtil.createKey("MyChart_TokenKey", false)
                            AccountDeviceProvider.setPasscodeUsername(WPUser.getCurrentUser()?.username)
                            AccountDeviceProvider.savePasscode(requireContext(), passcode)
                            AccountDeviceProvider.saveDeviceToken(addDeviceResponse.deviceToken)
                            // Each path resumes exactly once, since resuming a suspendCoroutine
                            // continuation twice throws.
                            continuation.resume(true)
                        } catch (ex: Exception) {
                            showAddPasscodeFailure()
                            continuation.resume(false)
                        }
                    } else {
                        showAddPasscodeFailure()
                        continuation.resume(false)
                    }
                } else {
                    // An empty response must still end the wait, otherwise the loading overlay never goes away.
                    showAddPasscodeFailure()
                    continuation.resume(false)
                }
            }
            // A server error is treated like a failed registration: a toast is shown and the call
            // resumes with false.
            override fun onError(info: PhonebookError) {
                showAddPasscodeFailure()
                continuation.resume(false)
            }
        })
    }

    @Composable
    override fun ComposableContent(topInset: Float) {

        // Remembered UI state: the loading flag, which step is showing,
        // whether Finish is disabled and the entered passcode.
        val coroutineScope = rememberCoroutineScope()
        val loading = remember { mutableStateOf(false) }
        // This is not remembered; it reads the arguments again on every recomposition, which is
        // fine because they do not change.
        val settingType = readSettingType()
        // This starts false. The New flow shows the entry page from settingType alone, while in
        // the Update flow this flag moves from the manage page to the new-passcode page.
        val isShowingNewPasscode = remember { mutableStateOf(false) }
        // Finish stays disabled until the entered text has exactly 4 characters.
        val submitDisabled = remember { mutableStateOf(true) }
        val newPasscodeString = remember { mutableStateOf("") }

        // Submits the entered passcode.
        val onPasscodeSubmitted = {
            if(isShowingNewPasscode.value){

                // For the update-existing-passcode flow, we're just storing the value.
                AccountDeviceProvider.savePasscode(
                    requireContext(), newPasscodeString.value)

                // We need to show a confirmation so the user knows the passcode was changed.
                Toast.makeText(requireContext(),
                    R.string.wp_account_settings_updated_passcode_success,
                    Toast.LENGTH_SHORT).show()

                // The result is set before closing so the host activity reports RESULT_OK. Unlike
                // the New path, this only saves locally and makes no server call.
                activity?.setResult(Activity.RESULT_OK)
                getComponentHost()?.closeComponentFragment(id)
            }
            else if(!loading.value){
                // For the set-new-passcode flow, the device is registered with the server first.
                // The flag is set before launching so the overlay covers the page for the
                // whole server call, and it is cleared afterwards whatever the result.
                loading.value = true
                coroutineScope.launch{
                    val success = registerDevice(newPasscodeString.value)
                    // On failure the workflow stays open with the entered passcode, so the user
                    // can press Finish again.
                    if(success) {
                        activity?.setResult(Activity.RESULT_OK)
                        getComponentHost()?.closeComponentFragment(id)
                    }
                    loading.value = false
                }
            }
        }

        // Turns off the passcode and closes the workflow.
        val onCancel = {
            OrgUtils.disablePasscode(requireContext())
            getComponentHost()?.closeComponentFragment(id)
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The New flow always takes this branch. The Update flow takes it only after Change
            // passcode is pressed.
            if(settingType == PasscodeSettingType.New || isShowingNewPasscode.value) {

                val title = LocalContext.current
                    .getString(R.string.wp_account_settings_change_passcode)
                val header = PasscodeComposables.headerImage
                val body: @Composable () -> Unit = {
                    val titleStr = if(isShowingNewPasscode.value)
                        LocalContext.current.getString(R.string.wp_account_settings_new_passcode_title)
                    else
                        LocalContext.current.getString(R.string.wp_account_settings_setup_passcode)

                    val description = LocalContext.current.getString(R.string.wp_account_settings_setup_passcode_description)

                    BasicBodyView(titleStr, description) {
                        Box(
                            modifier = Modifier
                                .padding(top = 16.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Finish is enabled at 4 characters, and onPasscodeValidated checks
                            // the same text with the validator before submitting.
                            MyChartSecureTextField(
                                labelResId = R.string.wp_account_settings_setup_passcode_hint,
                                startingValue = newPasscodeString.value,
                                onTextChangedCallback = { updatedState ->
                                    newPasscodeString.value = updatedState
                                    submitDisabled.value = updatedState.length != 4
                                },
                                validator = Validator.Passcode,

                                // Submits once the entered passcode passes validation.
                                onDone = { if(Validator.Passcode.validator?.validateText(newPasscodeString.value) == true) onPasscodeSubmitted() }
                            )
                        }
                    }
                }
                val buttons: @Composable () -> Unit = {
                    val buttonList = listOf(ButtonDetail(
                        LocalContext.current.getString(R.string.wp_account_settings_finish_button),
                        { onPasscodeSubmitted() },
                        buttonDisabled = submitDisabled
                    ))
                    BasicButtonView(buttonList)
                }

                // Used for displaying progress dots in our CapturedWorkflowView
                val progress = if(isShowingNewPasscode.value) ProgressDotDetails(1, 2) else null

                // The back button is only available on the new-passcode step.
                val enableBackBtn = isShowingNewPasscode.value

                // Pass all our data to the Captured Workflow View
                CapturedWorkflowView(CapturedWorkflowDetails(
                    title,
                    header,
                    body,
                    buttons,
                    progress,
                    true,
                    { getComponentHost()?.closeComponentFragment(id) },
                    enableBackBtn,
                    { isShowingNewPasscode.value = false },
                    {
                        // On the new-passcode step, system back returns to the manage page instead
                        // of closing the workflow.
                        if (isShowingNewPasscode.value) {
                            isShowingNewPasscode.value = false
                        } else {
                            getComponentHost()?.closeComponentFragment(id)
                        }
                    }),
                    customWindowInsets = insetsState.value)
            }
            else if(settingType == PasscodeSettingType.Update) {
                // The update case offers changing or turning off the existing passcode.
                val title = LocalContext.current
                    .getString(R.string.wp_account_settings_change_passcode)
                // The manage page uses the alternate header image, while the entry page uses the
                // standard one.
                val header = PasscodeComposables.altHeaderImage
                val body = PasscodeComposables.managePasscodeBody
                val buttons: @Composable () -> Unit = {
                    val buttonList = listOf(
                        ButtonDetail(
                            LocalContext.current.getString(R.string.wp_account_settings_change_passcode_button),
                            { isShowingNewPasscode.value = true },
                            buttonTone = ButtonTone.NEUTRAL,
                            buttonDisabled = null
                        ),
                        ButtonDetail(
                            LocalContext.current.getString(R.string.wp_account_settings_turn_off_passcode_button),
                            { onCancel() }, buttonPriority = ButtonPriority.SECONDARY,
                            buttonTone = ButtonTone.NEGATIVE,
                            buttonDisabled = null
                        )
                    )
                    BasicButtonView(buttonList)
                }
                // The manage page is dot 0 of 2 and the new-passcode page is dot 1 of 2. The New
                // flow shows no dots because its progress is null.
                val progress = ProgressDotDetails(0, 2)
                // This matches the true passed in the same position for the entry page.
                val disableTapDismiss = true
                val onCloseClicked: () -> Unit = { getComponentHost()?.closeComponentFragment(id) }

                CapturedWorkflowView(
                    CapturedWorkflowDetails(
                        title,
                        header,
                        body,
                        buttons,
                        progress,
                        disableTapDismiss,
                        onCloseClicked,
                        onSystemBackButtonPressed = { getComponentHost()?.closeComponentFragment(id) }),
                    customWindowInsets = insetsState.value)
            }
            // This shows only while registerDevice is pending. Because it is the last child of the
            // root Box, it draws above the workflow view.
            if(loading.value){
                // Drawn inside the root box so it covers the workflow view.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0f, 0f, 0f, 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner uses the current theme's branded tint color.
                    CircularProgressIndicator(
                        color = Color(PEThemeProvider.getCurrentTheme()
                            .getBrandedColor(LocalContext.current, IPETheme.BrandedColor.TINT_COLOR))
                    )
                }
            }
        }
    }
}
