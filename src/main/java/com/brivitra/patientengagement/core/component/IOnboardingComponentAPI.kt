package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

import java.util.ArrayList

interface IOnboardingComponentAPI : IComponentAPI {
    companion object {
        /**
         * Constants are inlined at each use site, so changing a value needs every caller rebuilt.
         * The trailing dot lets a suffix be appended directly to form a full action name.
         */
        const val BROADCAST_NAMESPACE = "com.brivitra.patientengagement.onboarding.broadcast."
        /**
         * The key is qualified with the interface name and '#', which keeps it apart from other
         * keys in the same Intent extras.
         */
        const val EXTRA_MID_LOGIN_PROGRESS_DOTS = "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS"
    }

    /**
     * Used by each Onboarding Step that wants to update the B-E list of onboarding views
     * Onboarding Steps can be done before an Org is logged into (Location/Notification/Org Selection), during an Org Log in (MFA Enrollment), and after a user logs in (Health Connect).
     */
    interface OnboardingStep

    /**
     * Holds all of the necessary information to display an onboarding view for a given step
     * @param onboardingStepID - The unique id for each Onboarding Step
     * @param headerImageView - A composable to render the header imagery
     * @param headerTitle - The header title
     * @param bodyCaption - The body caption
     * @param bodyContent - The plain text body content
     * @param bodyContentView - A composable to render the body content
     * @param bodyLinkAction Action to perform when tapping the body link
     * @param positiveButtonText - The text to display on the positive button
     * @param negativeButtonText - The text to display on the negative button.
     * @param positiveButtonAction - The action to perform when the positive button is tapped.
     * @param negativeButtonAction - The action to perform when the negative button is tapped.
     * @param showProgressIndicator - Does the onboarding step show a progress indicator?
     * @param onboardingType - Does the onboarding step occur during a specific phase (pre-login/mid-login/app)
     * @param onboardingSteps - Additional onboarding steps (if any)
     */
    data class OnboardingDetails(val onboardingStepID : Int,
                                 val headerTitle: String,
                                 val headerImageView: (@Composable (Boolean) -> Unit)? = null,
                                 val headerImage: Int? = null,
                                 val clipHeaderToBottom : Boolean = false,
                                 val minimalHeader: Boolean = false,
                                 val bodyCaption: String? = null,
                                 val bodyContent : String? = null,
                                 val bodyContentView: (@Composable () -> Unit)? = null,
                                 val bodyLinkAction: (() -> Unit)? = null,
                                 val debugContent : (@Composable () -> Unit)? = null,
                                 val positiveButtonText: String,
                                 val negativeButtonText: String? = null,
                                 val positiveButtonAction: () -> Unit,
                                 val negativeButtonAction: (() -> Unit)? = null,
                                 val negativeButtonPriority : ButtonPriority = ButtonPriority.TERTIARY,
                                 val negativeButtonTone : ButtonTone = ButtonTone.NEUTRAL,
                                 val showBackButton : Boolean = false,
                                 val backButtonAction : (() -> Unit)? = null,
                                 val showCancelButton : Boolean = false,
                                 val cancelButtonAction : (() -> Unit)? = null,
                                 val systemBackButtonAction: (() -> Unit)? = null,
                                 val showProgressIndicator : Boolean,
                                 val onboardingType : OnboardingType,
                                 var onboardingSteps: List<Int>? = null)

    /**
     * Used by the B-E to tell FE when to start the Pre-Login Onboarding Sequence
     */
    @Composable
    fun OnboardingStepView(onboardingDetails: OnboardingDetails)

    /**
     * Used by the B-E to tell FE when to start the Mid-Login/Health Connect Onboarding Sequence.
     */
    @Composable
    fun OnboardingStepView(onboardingDetails: OnboardingDetails, windowInsets: WindowInsetsCompat?)

    /**
     * Returns an Intent to navigate to the Pre-Login Activity
     */
    fun getPreLoginActivityIntent(context: Context): Intent

    /**
     * Returns an Intent to navigate to the Mid-Login/Health Connect Activity
     */
    fun getSecondaryLoginSetupActivityIntent(context: Context): Intent

    // The MFA step (Two Factor Enrollment Optional/Required) renders all of its own elements including onboarding steps, dots, and onboarding buttons.
    // Therefore, the logic and view elements to render an onboarding step need to be encapsulated. So, the actual StepID for Onboarding steps regarding Two Factor Enrollment Optional/Required are contained within the B-E

    /**
     * Composable variant of the TwoFactorEnrollmentOptionalView.
     * This function renders the Two Factor Enrollment Optional Onboarding step
     * @param onPrimaryAction Function called when the positive button in the onboarding view is clicked
     * @param onSecondaryAction Function called when the second button in the onboarding view is clicked
     * @param onTertiaryAction Function called when the tertiary button in the onboarding view is clicked
     * @param errorMessage Message to display if there is an error, either while loading or submitting, else blank
     * @param onErrorLinkClick Function to perform when a clickable element in the error message is clicked
     */
    @Composable
    fun TwoFactorEnrollmentOptionalView(
        onPrimaryAction: () -> Unit,
        onSecondaryAction: () -> Unit,
        onTertiaryAction: () -> Unit,
        errorMessage: String,
        onErrorLinkClick: () -> Unit
    )

    /**
     * Composable variant of the TwoFactorEnrollmentRequiredView.
     * This function renders the Two Factor Enrollment Required Onboarding step
     * @param onPrimaryAction Function called when the positive button in the onboarding view is clicked
     * @param onSecondaryAction Function called when the second button in the onboarding view is clicked
     * @param onTertiaryAction Function called when the tertiary button in the onboarding view is clicked
     * @param errorMessage Message to display if there is an error, either while loading or submitting, else blank
     * @param onErrorLinkClick Function to perform when a clickable element in the error message is clicked
     */
    @Composable
    fun TwoFactorEnrollmentRequiredView(
        onPrimaryAction: () -> Unit,
        onSecondaryAction: () -> Unit,
        onTertiaryAction: () -> Unit,
        errorMessage: String,
        onErrorLinkClick: () -> Unit
    )

    /**
     * Shows the period when a step is on a loading state.
     * Note that the loading indicator is global and is not specific to a step.
     */
    fun showOnboardingLoadingIndicator(context: Context)

    /**
     * Dismisses the period when a step is on a loading state
     */
    fun hideOnboardingLoadingIndicator(context: Context)

    /**
     * Success carries the terms text to render. Failure carries no reason, so the UI can only show
     * a generic failure state.
     */
    interface IOnGetOrgTermsConditionsListener {
        /**
         * Called by the B-E when the logic to retrieve the Organization's Terms and Conditions has
         * completed successfully, and the terms should be rendered within the corresponding UI component.
         */
        fun onSucceeded(organizationsTermsConditionsText: String)

        /**
         * Called by B-E when the logic to retrieve Organization's Terms and Conditions has failed,
         * and the UI should handle this failure.
         */
        fun onFailed()
    }

    /**
     * Neither callback carries data, so the caller learns only whether accepting the terms went
     * through.
     */
    interface IOnAcceptOrgTermsConditionsListener {
        fun onSucceeded()
        fun onFailed()
    }

    /**
     * This has the same payload-free shape as the terms acceptance listener. A failure gives no
     * cause the UI could act on.
     */
    interface IOnEnableBiometricsListener {
        fun onSucceeded()
        fun onFailed()
    }

    /**
     * To update the B-E list of Pre-Login Onboarding Steps
     */
    enum class PreLoginOnboardingStep : IOnboardingComponentAPI.OnboardingStep {
        /**
         * Declaration order fixes ordinal() and the order of values(), so new steps are safest
         * appended at the end.
         */
        WELCOME, NOTIFICATIONS, LOCATION, ORG_SELECTION
    }

    /**
     * To update the B-E list of Mid-Login/Health Connect Onboarding Steps
     */
    enum class MidLoginOnboardingStep : IOnboardingComponentAPI.OnboardingStep {
        /**
         * Declaration order fixes ordinal() and the order of values(). Reordering or inserting
         * entries changes both for any code that stores or compares them.
         */
        TWO_FACTOR_ENROLLMENT, REQUIRED_PASSWORD_RESET, ORG_TERMS_CONDITIONS, SECONDARY_LOGIN_SETUP, HOME_PAGE_WELCOME,
        SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
    }

    /**
     * There is a single step here, but it implements OnboardingStep so it can be handled alongside
     * the pre-login and mid-login steps.
     */
    enum class HealthConnectOnboardingStep : IOnboardingComponentAPI.OnboardingStep {
        HEALTH_CONNECT
    }

    /**
     * This is not an OnboardingStep. Every OnboardingDetails must name exactly one of these
     * phases, since the field has no default.
     */
    enum class OnboardingType {PRELOGIN_ONBOARDING, MIDLOGIN_ONBOARDING, HOMEPAGE_ONBOARDING, HEALTH_CONNECT_ONBOARDING}

    /**
     * Updates the list of Mid-Login Onboarding Steps
     */
    fun updateMidLoginOnboardingSteps(steps: ArrayList<MidLoginOnboardingStep>)

    /**
     * Unlike the other Intent getters this may return null, so callers must check for null before
     * starting an activity with the result.
     */
    fun getPushNotificationSetupActivityIntent(context: Context): Intent?
    fun getOrgTermsConditionsActivityIntent(context: Context): Intent?
}
