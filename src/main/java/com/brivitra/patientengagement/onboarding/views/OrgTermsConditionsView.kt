/*
 * Loads an organization's terms text through a component API, shows it on a Compose onboarding
 * page, and reports the user's choice back to the login flow. onCreate builds the page around the
 * termsText state and then starts the load. The load listener fills termsText with either the
 * terms or an error message, and only a successful load sets termsShown. Accept goes through
 * acceptTerms, which waits for the API callback before calling finishTerms; Decline calls
 * finishTerms directly. finishTerms both broadcasts the outcome and sets the activity result
 * before closing.
 */
package com.brivitra.patientengagement.onboarding.views

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.midlogin.MidLoginActivity
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicatorSender

/**
 * Mid-login onboarding step that shows the organization's terms and conditions. Accept records the
 * acceptance and lets the login go on; Decline ends the step without it.
 */
class OrgTermsConditionsView : MidLoginActivity() {

    /**
     * Compose state read by the page body, so setting it from the load callback redraws the page
     * with the new text. It stays empty until the load answers.
     */
    private val termsText = mutableStateOf("")

    /** Accept acts only on terms that were shown. */
    private var termsShown = false

    /**
     * Resolved once, when the activity object is built. It is null when no such component is
     * registered, and both the load and Accept handle that case.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress-dot steps come from the starting intent. An absent extra gives null, which
        // leaves onboardingSteps null.
        @Suppress("UNCHECKED_CAST")
        val midLoginProgressDots = intent.getSerializableExtraCompat(
            IOnboardingComponentAPI.EXTRA_MID_LOGIN_PROGRESS_DOTS, Any::class.java
        ) as List<IOnboardingComponentAPI.MidLoginOnboardingStep>?
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Each recomposition rebuilds these details, so bodyContent follows
                // termsText.value.
                renderWorkflowStep(
                    IOnboardingComponentAPI.OnboardingDetails(
                        onboardingStepID = IOnboardingComponentAPI.MidLoginOnboardingStep.ORG_TERMS_CONDITIONS.ordinal,
                        headerTitle = getString(R.string.wp_onboarding_org_terms_conditions),
                        minimalHeader = true,
                        bodyContent = termsText.value,
                        positiveButtonText = getString(R.string.wp_onboarding_org_terms_conditions_accept_button),
                        positiveButtonAction = { acceptTerms() },
                        negativeButtonText = getString(R.string.wp_onboarding_org_terms_conditions_decline_button),
                        negativeButtonAction = { finishTerms(false) },
                        showProgressIndicator = true,
                        onboardingType = IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING,
                        onboardingSteps = midLoginProgressDots?.map { it.ordinal }
                    )
                )
            }
        }
        val listener = object : IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener {
            override fun onSucceeded(organizationsTermsConditionsText: String) {
                termsText.value = organizationsTermsConditionsText
                termsShown = true
            }

            // This path leaves termsShown false, so the error text can only be declined.
            override fun onFailed() {
                termsText.value = getString(R.string.wp_onboarding_org_terms_conditions_error)
            }
        }
        // With no API, the elvis calls onFailed at once, which shows the error message in place of
        // terms.
        myChartRefApi?.getOrgTermsConditions(this, listener) ?: listener.onFailed()
    }

    private fun acceptTerms() {
        // Returns without effect when there is no API, or until a successful load has set
        // termsShown, so pressing Accept before the text arrives does nothing.
        val api = myChartRefApi?.takeIf { termsShown } ?: return
        // Both callbacks below hide the indicator, whichever way the request ends.
        OnboardingLoadingIndicatorSender.showLoadingIndicator(this)
        api.acceptOrgTermsConditions(this, object : IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener {
            override fun onSucceeded() {
                OnboardingLoadingIndicatorSender.hideLoadingIndicator(this@OrgTermsConditionsView)
                finishTerms(true)
            }

            // The page stays for another try.
            override fun onFailed() {
                OnboardingLoadingIndicatorSender.hideLoadingIndicator(this@OrgTermsConditionsView)
            }
        })
    }

    /**
     * Tells the login whether the terms were accepted; accepted, the result lets it go on with its
     * next step (result code 10000, as SecondaryLoginSetupView sets).
     */
    private fun finishTerms(accepted: Boolean) {
        // The broadcast carries the accepted flag and goes out before the result is set and the
        // activity closes, so listeners receive Decline as false.
        BroadcastManager.sendLocalBroadcast(this, android.content.Intent(IAuthenticationComponentAPI.ACTION_TERMS_AND_CONDITIONS_COMPLETE).apply {
            putExtra(IAuthenticationComponentAPI.EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE, accepted)
        })
        // Decline reports RESULT_CANCELED. In both cases the starting intent is returned as the
        // result data.
        setResult(if (accepted) 10000 else RESULT_CANCELED, intent)
        finish()
    }
}
