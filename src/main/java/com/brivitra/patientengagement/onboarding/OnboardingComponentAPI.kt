/*
 * Implements the onboarding component interface: it renders onboarding workflow steps in Compose,
 * builds Intents for the onboarding activities and forwards loading-indicator calls to
 * OnboardingLoadingIndicatorSender. One mutable list of mid-login steps, set through
 * updateMidLoginOnboardingSteps, is the shared state. Its ordinals fill the step list of details
 * that lack one and of both two-factor screens, and the list itself travels as an Intent extra to
 * three activities. Call updateMidLoginOnboardingSteps before those views compose or those intents
 * are built, or they see the empty default list. Each two-factor view gathers localized strings
 * and a drawable into an OnboardingDetails and hands it to renderWorkflowStep.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingType.HOMEPAGE_ONBOARDING
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicatorSender
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.PushNotificationSetUpView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.brivitra.patientengagement.onboarding.views.LinkTextView
import com.brivitra.patientengagement.onboarding.views.renderWorkflowStep

class OnboardingComponentAPI: IOnboardingComponentAPI {

    /**
     * Starts empty. Assignment keeps the caller's list reference rather than a copy, so later
     * changes the caller makes to that list also show up here.
     */
    private var _midLoginOnboardingSteps: ArrayList<MidLoginOnboardingStep> = ArrayList<MidLoginOnboardingStep>()

    //This function will provide a default implementation of CoreButton customized with the branded theme passed into the customization.
    private fun getDebugContent(linkText: String?, linkAction: (() -> Unit)?): (@Composable () -> Unit)? {
        var debugContent: (@Composable () -> Unit)? = null
        // Completely ignore this if a linkText or linkAction is not declared because these are required in the creation of the actual LinkTextView
        if(linkText != null && linkAction != null) {
            // The lambda captures the two non-null arguments. The button gets the CUSTOM tone with
            // the branded negative text color only when a theme exists for the current
            // organization; otherwise its tone is left untouched.
            debugContent = {
                LinkTextView(
                        linkText = linkText,
                        onClick = linkAction,
                        getButtonTone = { context, button ->
                            @Suppress("DEPRECATION")
                            val currentTheme = ContextProvider.getThemeForCurrentOrganization()
                            if (null != currentTheme) {
                                button.tone = ButtonTone.CUSTOM
                                button.toneColorOverride = currentTheme.getBrandedColor(context, NEGATIVE_TEXT_COLOR)
                            }
                        }
                )
            }
        }
        return debugContent
    }

    override fun showOnboardingLoadingIndicator(context: Context){
        OnboardingLoadingIndicatorSender.showLoadingIndicator(context)
    }

    override fun hideOnboardingLoadingIndicator(context: Context){
        OnboardingLoadingIndicatorSender.hideLoadingIndicator(context)
    }

    /**
     * Replaces the reference outright. Views and intents read the field when they run, so anything
     * built earlier keeps the old steps.
     */
    override fun updateMidLoginOnboardingSteps(steps: ArrayList<MidLoginOnboardingStep>) {
        _midLoginOnboardingSteps = steps
    }

    @Composable
    override fun OnboardingStepView(details: OnboardingDetails) {
        // Delegates to the two-argument overload with no window insets.
        OnboardingStepView(details, insets = null)
    }

    @Composable
    override fun OnboardingStepView(
            details: OnboardingDetails,
            insets: WindowInsetsCompat?
    ) {

        // Only these two types are filled in, and only when the caller left onboardingSteps null.
        // The details object is mutated in place, so after the first composition later
        // recompositions keep that value. For example, steps whose ordinals are 3 and 5 become [3,
        // 5]. Other types pass through unchanged.
        if (details.onboardingType == MIDLOGIN_ONBOARDING || details.onboardingType == HOMEPAGE_ONBOARDING) {
            if (details.onboardingSteps == null) {
                details.onboardingSteps = _midLoginOnboardingSteps.map { it.ordinal }
            }
        }
        renderWorkflowStep(details, insets)
    }

    @Composable
    override fun TwoFactorEnrollmentRequiredView(
            positiveAction: () -> Unit,
            negativeAction: () -> Unit,
            linkAction: () -> Unit,
            optionalLinkText: String,
            optionalLinkAction: () -> Unit
    ) {
        val currentContext = LocalContext.current
        // The step ID is the enum ordinal, the same number used in the onboardingSteps list, so
        // the progress display can match this screen to its entry.
        val titleKey = MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT.ordinal
        val sectionTitle = currentContext.getString(R.string.wp_onboarding_two_factor)
        val drawable = R.drawable.computer_and_phone_with_lock
        val itemTitle = currentContext.getString(R.string.wp_onboarding_two_factor_title)
        val body = currentContext.getString(R.string.wp_onboarding_two_factor_content)
        val positiveText = currentContext.getString(R.string.wp_onboarding_two_factor_positive_button)
        // Unlike the optional view, the required view uses a dedicated negative label and sets the
        // negative button to SECONDARY priority below.
        val negativeText = currentContext.getString(R.string.wp_onboarding_two_factor_negative_button)

        // Both parameters are non-null types, so getDebugContent always returns link content here.
        val debugContent = getDebugContent(optionalLinkText, optionalLinkAction)

        // An empty lambda is passed as the system back action, and this screen always reports
        // MIDLOGIN_ONBOARDING with the current step ordinals.
        val onboardingDetails = OnboardingDetails(
                onboardingStepID = titleKey, headerTitle = sectionTitle,
                headerImage = drawable,
                bodyCaption = itemTitle, bodyContent = body,
                bodyLinkAction = linkAction,
                debugContent = debugContent, positiveButtonText = positiveText,
                negativeButtonText = negativeText, negativeButtonAction = negativeAction,
                positiveButtonAction = positiveAction, negativeButtonPriority = ButtonPriority.SECONDARY,
                systemBackButtonAction = {}, showProgressIndicator = true, onboardingType = MIDLOGIN_ONBOARDING,
                onboardingSteps = _midLoginOnboardingSteps.map { it.ordinal }
        )
        // No insets are passed here, unlike OnboardingStepView.
        renderWorkflowStep(onboardingDetails)
    }

    @Composable
    override fun TwoFactorEnrollmentOptionalView(
            positiveAction: () -> Unit,
            negativeAction: () -> Unit,
            linkAction: () -> Unit,
            optionalLinkText: String,
            optionalLinkAction: () -> Unit
    ) {
        var currentContext = LocalContext.current
        val titleKey = MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT.ordinal
        val sectionTitle = currentContext.getString(R.string.wp_onboarding_two_factor)
        val drawable = R.drawable.computer_and_phone_with_lock
        val itemTitle = currentContext.getString(R.string.wp_onboarding_two_factor_title)
        val body = currentContext.getString(R.string.wp_onboarding_two_factor_content)
        val positiveText = currentContext.getString(R.string.wp_onboarding_two_factor_positive_button)
        // The negative action is labelled as a skip, and negativeButtonPriority is not set in the
        // details below.
        val negativeText = currentContext.getString(R.string.wp_onboarding_skip_button)

        val debugContent = getDebugContent(optionalLinkText, optionalLinkAction)

        val onboardingDetails = OnboardingDetails(
                onboardingStepID = titleKey, headerTitle = sectionTitle,
                headerImage = drawable,
                bodyCaption = itemTitle, bodyContent = body,
                bodyLinkAction = linkAction,
                debugContent = debugContent, positiveButtonText = positiveText,
                negativeButtonText = negativeText, negativeButtonAction = negativeAction,
                positiveButtonAction = positiveAction,
                systemBackButtonAction = {}, showProgressIndicator = true, onboardingType = MIDLOGIN_ONBOARDING,
                onboardingSteps = _midLoginOnboardingSteps.map { it.ordinal }
        )
        renderWorkflowStep(onboardingDetails)
    }

    override fun getPreLoginActivityIntent(context: Context): Intent{
        // No extras are attached, so the pre-login activity gets no progress steps.
        return Intent(context, PreLoginActivity::class.java)
    }
    
    override fun getOrgTermsConditionsActivityIntent(context: Context): Intent{
        val intent = Intent(context, OrgTermsConditionsView::class.java)
        // The ArrayList is stored under this literal key; the receiving activity must read it with
        // the identical string. The same key is used by the two intent builders below.
        intent.putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        return intent
    }

    override fun getPushNotificationSetupActivityIntent(context: Context): Intent{
        val intent = Intent(context, PushNotificationSetUpView::class.java)
        intent.putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        return intent
    }

    override fun getSecondaryLoginSetupActivityIntent(context: Context): Intent{
        val intent = Intent(context, SecondaryLoginSetupView::class.java)
        intent.putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        return intent
    }
}
