/*
 * Renders the onboarding component's composables in a bare ComponentActivity. It checks the step
 * label, the texts, and the actions wired to the buttons and the link. The component comes from
 * ComponentAPIProvider and holds a mid-login step list set through updateMidLoginOnboardingSteps.
 * Each test sets that list before rendering, and the "Step n of m" content descriptions asserted
 * below are read from the list it set.
 */
package com.brivitra.patientengagement.onboarding

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingType
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The component's composables draw one workflow step each through renderWorkflowStep. */
@RunWith(RobolectricTestRunner::class)
class OnboardingComposablesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The non-null assertion fails construction of the test when no onboarding component is
     * registered.
     */
    private val onboarding = ComponentAPIProvider.get(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)!!

    /**
     * CoreButton is a View subclass, so it is found by walking the view tree rather than through
     * compose semantics.
     */
    private fun clickButton(text: String) = compose.runOnIdle {
        // A depth-first search that returns the first CoreButton whose text matches, or null.
        fun find(view: android.view.View): CoreButton? = when {
            view is CoreButton && view.text == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // runOnIdle runs on the UI thread once composition has settled, and the !! fails the test
        // when no such button exists.
        find(compose.activity.window.decorView)!!.performClick()
    }

    @Test
    fun twoFactorEnrollmentShowsItsStepAmongTheMidLoginStepsAndRunsItsActions() {
        val ran = mutableListOf<String>()
        // Two-factor enrollment is the second of two steps, which gives the "Step 2 of 2" label.
        onboarding.updateMidLoginOnboardingSteps(arrayListOf(MidLoginOnboardingStep.ORG_TERMS_CONDITIONS, MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT))
        compose.setContent {
            // Each of the first three lambdas records which action ran; the empty string and the
            // empty lambda fill the remaining parameters.
            onboarding.TwoFactorEnrollmentRequiredView({ ran += "turn on" }, { ran += "log out" }, { ran += "link" }, "", {})
        }
        compose.onNodeWithText("Protect your account").assertExists()
        compose.onNodeWithContentDescription("Step 2 of 2").assertExists()
        clickButton("Turn on")
        clickButton("Log out")
        // The link is a text node with a click action, so it is clicked through semantics rather
        // than as a button.
        compose.onNodeWithText("Learn more about two-step verification").performSemanticsAction(SemanticsActions.OnClick)
        // The order of the list shows that each control ran its own callback exactly once.
        assertEquals(listOf("turn on", "log out", "link"), ran)
    }

    @Test
    fun aMidLoginStepWithoutItsOwnStepListTakesTheComponentsList() {
        onboarding.updateMidLoginOnboardingSteps(arrayListOf(MidLoginOnboardingStep.ORG_TERMS_CONDITIONS, MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP,
            MidLoginOnboardingStep.HOME_PAGE_WELCOME))
        // The details carry no step list of their own; the ordinal picks out secondary login
        // setup, which the component then places within its own list.
        val details = OnboardingDetails(onboardingStepID = MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP.ordinal, headerTitle = "Setup",
            positiveButtonText = "Go", positiveButtonAction = {}, showProgressIndicator = true, onboardingType = OnboardingType.MIDLOGIN_ONBOARDING)
        compose.setContent { onboarding.OnboardingStepView(details) }
        // Secondary login setup is the second of the three steps set above, which gives "Step 2 of
        // 3".
        compose.onNodeWithContentDescription("Step 2 of 3").assertExists()
        // Rendering wrote the component's list into details.onboardingSteps as the values 2, 3 and
        // 4.
        assertEquals(listOf(2, 3, 4), details.onboardingSteps)
    }
}
