/*
 * Runs the mid-login page that offers permission to show notifications. onCreate builds the page
 * with renderWorkflowStep; Continue goes through requestNotificationPermission, and Skip goes
 * straight to finishSetup. On Android 13 and later, Continue shows the loading indicator and
 * starts the permission request, and the launcher callback then hides the indicator and calls
 * finishSetup. On older versions, Continue finishes at once. Every path ends in finishSetup, which
 * broadcasts completion and sets the same result whatever the user chose.
 */
package com.brivitra.patientengagement.onboarding.views

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.midlogin.MidLoginActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicatorSender

/**
 * Mid-login onboarding step of a self-submitted app: asks for permission to show push notifications.
 * Continue (after the permission answer) and Skip both end the step.
 */
class PushNotificationSetUpView : MidLoginActivity() {

    /**
     * Registered as a field initializer because registerForActivityResult has to run before the
     * activity is started. The callback never reads the map of granted permissions, so a denial
     * ends the step exactly as a grant does.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            OnboardingLoadingIndicatorSender.hideLoadingIndicator(this)
            finishSetup()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent progress-dots extra gives null, and the page then gets no step list.
        @Suppress("UNCHECKED_CAST")
        val midLoginProgressDots = intent.getSerializableExtraCompat(
            IOnboardingComponentAPI.EXTRA_MID_LOGIN_PROGRESS_DOTS, Any::class.java
        ) as List<IOnboardingComponentAPI.MidLoginOnboardingStep>?
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                renderWorkflowStep(
                    IOnboardingComponentAPI.OnboardingDetails(
                        onboardingStepID = IOnboardingComponentAPI.MidLoginOnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP.ordinal,
                        headerTitle = getString(R.string.wp_onboarding_notifications),
                        headerImage = R.drawable.phone_with_bell,
                        bodyCaption = getString(R.string.wp_onboarding_notifications_title),
                        bodyContent = getString(R.string.wp_onboarding_notifications_content),
                        positiveButtonText = getString(R.string.wp_core_generic_continue),
                        positiveButtonAction = { requestNotificationPermission() },
                        negativeButtonText = getString(R.string.wp_onboarding_skip_button),
                        negativeButtonAction = { finishSetup() },
                        showProgressIndicator = true,
                        onboardingType = IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING,
                        onboardingSteps = midLoginProgressDots?.map { it.ordinal }
                    )
                )
            }
        }
    }

    private fun requestNotificationPermission() {
        // Before Android 13 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finishSetup()
            return
        }
        OnboardingLoadingIndicatorSender.showLoadingIndicator(this)
        // Passes the launcher whose callback above hides the indicator and ends the step once the
        // permission answer comes back.
        PermissionUtil.requestPermission(this, PermissionGroup.NOTIFICATION, notificationPermissionLauncher)
    }

    private fun finishSetup() {
        // Sent on every exit, including Skip and the pre-13 path, before the result is set and the
        // activity closes.
        BroadcastManager.sendLocalBroadcast(this, IAuthenticationComponentAPI.ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE)
        // Result code 10000 lets the login go on with its next step, as SecondaryLoginSetupView sets.
        setResult(10000, intent)
        finish()
    }
}
