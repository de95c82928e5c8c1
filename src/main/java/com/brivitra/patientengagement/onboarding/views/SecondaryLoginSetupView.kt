package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicatorSender
import com.brivitra.patientengagement.onboarding.R

/**
 * Mid-login onboarding step that offers biometric or passcode setup for secondary login.
 */
internal class SecondaryLoginSetupView : CoreActivity() {

    /**
     * Read once when the activity is constructed, so a later change of organization is not seen
     * here.
     */
    private val organization: IPEOrganization? = ContextProvider.get().context?.organization
    private val myChartRefApi: IMyChartRefComponentAPI? = ComponentAPIProvider.get(
        ComponentAPIKey.MyChartRef,
        IMyChartRefComponentAPI::class.java
    )

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as the result API requires.
     */
    private val passcodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPasscodeResult(result)
    }

    private var midLoginProgressDots: List<IOnboardingComponentAPI.MidLoginOnboardingStep>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read as Any and cast unchecked. A missing extra leaves this null, and then
        // no progress dots are passed on.
        midLoginProgressDots = intent.getSerializableExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            Any::class.java
        ) as List<IOnboardingComponentAPI.MidLoginOnboardingStep>?

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                renderSetupComposable()
            }
        }
    }

    @Composable
    private fun renderSetupComposable() {
        val context = LocalContext.current
        val authApi = ComponentAPIProvider.get(
            ComponentAPIKey.Authentication,
            IAuthenticationComponentAPI::class.java
        )

        val org = organization
        // A missing authentication API counts as no biometrics, so the passcode page is shown
        // instead.
        val isBiometricAvailable = authApi?.isBiometricAvailable(context) ?: false
        // A missing organization still formats the description, just without a brand name.
        val myChartBrandName = org?.myChartBrandName ?: ""

        if (isBiometricAvailable) {
            val parameters = IOnboardingComponentAPI.OnboardingDetails(
                onboardingStepID = IOnboardingComponentAPI.MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP.ordinal,
                headerTitle = context.getString(R.string.wp_onboarding_secondary_biometrics),
                headerImage = R.drawable.fingerprint_on_b,
                bodyCaption = context.getString(R.string.wp_onboarding_secondary_biometrics_title),
                bodyContent = context.getString(R.string.wp_onboarding_secondary_biometrics_content, myChartBrandName),
                positiveButtonText = context.getString(R.string.wp_onboarding_secondary_biometrics_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = { showBiometricAddPrompt(context) },
                negativeButtonAction = { skipSetup() },
                showProgressIndicator = true,
                onboardingType = IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING,
                onboardingSteps = midLoginProgressDots?.map { it.ordinal }
            )
            renderWorkflowStep(parameters)
        } else {
            val parameters = IOnboardingComponentAPI.OnboardingDetails(
                onboardingStepID = IOnboardingComponentAPI.MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP.ordinal,
                headerTitle = context.getString(R.string.wp_onboarding_secondary_passcode),
                headerImage = R.drawable.phone_with_lock,
                bodyCaption = context.getString(R.string.wp_onboarding_secondary_passcode_title),
                bodyContent = context.getString(R.string.wp_onboarding_secondary_passcode_content, myChartBrandName),
                positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passcode_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = { launchPasscodeSetup(context) },
                negativeButtonAction = { skipSetup() },
                showProgressIndicator = true,
                onboardingType = IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING,
                onboardingSteps = midLoginProgressDots?.map { it.ordinal }
            )
            renderWorkflowStep(parameters)
        }
    }

    private fun showBiometricAddPrompt(context: Context) {
        // This indicator is hidden by the cancel listener, or by finishSetup when it receives a
        // context.
        OnboardingLoadingIndicatorSender.showLoadingIndicator(context)
        val title = context.getString(R.string.wp_biometric_onboarding_add_title)
        val message = getString(R.string.wp_biometric_onboarding_add_message)
        val alertFragment = AlertUtil.makeAlertFragment(
            this,
            ContextProvider.getThemeForCurrentOrganization(),
            title,
            message,
            true
        )
        val turnOnText = getString(R.string.wp_biometric_onboarding_new_title)
        alertFragment.addPositiveButton(turnOnText) { _, _ ->
            setUpBiometrics(context)
        }
        val cancelText = getString(R.string.wp_biometric_onboarding_cancel_title)
        alertFragment.addNegativeButton(cancelText) { _, _ ->
            skipSetup()
        }
        // Dismissing the prompt hides the indicator and keeps this page open for another choice.
        alertFragment.addCancelListener {
            OnboardingLoadingIndicatorSender.hideLoadingIndicator(context)
        }
        alertFragment.show(supportFragmentManager, null)
    }

    private fun setUpBiometrics(context: Context) {
        myChartRefApi?.setBiometrics(object : IOnboardingComponentAPI.IOnEnableBiometricsListener {
            override fun onSucceeded() {
                finishSetup(true, false, context)
            }

            override fun onFailed() {
                // The error alert needs an AppCompatActivity fragment manager. Without one the
                // step fails quietly.
                val appCompatContext = context as? AppCompatActivity
                if (appCompatContext?.supportFragmentManager == null) {
                    finishSetup(false, false, context)
                    return
                }

                val organizationContext = ContextProvider.get().context
                val theme = organizationContext?.organization?.theme

                val alertFragment = AlertUtil.makeAlertFragment(
                    context,
                    theme,
                    null,
                    context.getString(R.string.wp_onboarding_secondary_biometrics_error),
                    true
                )
                // OK and dismissal both report failure, which hides the indicator and keeps this
                // page open.
                alertFragment.addOKButton(context) { _, _ ->
                    finishSetup(false, false, context)
                }
                alertFragment.addCancelListener {
                    finishSetup(false, false, context)
                }
                alertFragment.show((context as AppCompatActivity).supportFragmentManager, "BIO_ERROR_MSG")
            }
        }) ?: run {
            finishSetup(false, false, context)
        }
    }

    private fun launchPasscodeSetup(context: Context) {
        // With no API there is no passcode screen to launch, and the failure result leaves this
        // page in place.
        val api = myChartRefApi ?: run {
            finishSetup(false, false, null)
            return
        }
        val setPasscodeIntent: Intent = api.getSetPasscodeIntent(context)
        passcodeLauncher.launch(setPasscodeIntent)
    }

    private fun onPasscodeResult(result: ActivityResult) {
        // A cancelled or failed passcode setup keeps this page showing, with both buttons still
        // available.
        if (result.resultCode != RESULT_OK) {
            return
        }
        finishSetup(true, false, null)
    }

    private fun skipSetup() {
        finishSetup(false, true, null)
    }

    /**
     * Either flag ends the step. With both false, the only effect is hiding the indicator when a
     * context is given. A null context skips that hiding.
     */
    private fun finishSetup(isSetupSuccessful: Boolean, didSkipSetup: Boolean, context: Context?) {
        context?.let {
            OnboardingLoadingIndicatorSender.hideLoadingIndicator(it)
        }
        if (isSetupSuccessful || didSkipSetup) {
            // The completion broadcast goes out before finish(), so listeners learn the workflow
            // is done whether the user set up or skipped.
            val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE").apply {
                putExtra("IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE", true)
            }
            BroadcastManager.sendLocalBroadcast(this, intent)
            // Hands the launching intent back with result code 10000.
            setResult(10000, getIntent())
            finish()
        }
    }
}
