/*
 * Exercises the onboarding activities end to end as the SDK opens them. This covers the pre-login
 * welcome, the license and privacy pages, the permission steps, the organization terms, push
 * setup, and secondary login by passcode or biometrics. Activities are launched through
 * ActivityScenario from intents the component builds, and buttons are found as views and clicked.
 * Permission requests are answered through the activity's shadow. A finished step is seen through
 * its result code, the next started activity or a local broadcast. Some tests start a stub portal
 * and log in first; after each test the session is ended and any server is stopped.
 */
package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.awaitUntil
import com.brivitra.patientengagement.authentication.login.orgPager
import com.brivitra.patientengagement.authentication.login.orgCard
import com.brivitra.patientengagement.authentication.login.find
import com.brivitra.patientengagement.authentication.login.logIn
import com.brivitra.patientengagement.authentication.login.loginButton
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.prelogin.WebServerListActivity
import android.widget.EditText
import android.widget.ListView
import com.brivitra.patientengagement.authentication.login.useAsPhonebook
import com.brivitra.patientengagement.core.mychartweb.waitFor
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.organization
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import stubs.PortalServer

/** The onboarding screens as the SDK opens them through its registered OnboardingComponentAPI. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val onboarding = ComponentAPIProvider.get(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)!!
    private val ref = ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)!!
    /**
     * This is set only by tests that need a portal, and stays null otherwise so that stop() skips
     * it.
     */
    private var server: PortalServer? = null

    // The welcome background stays still, as with reduced animations.
    @Before
    fun still() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Clears the cached pre-login org id so that the org set by one test does not reach the
        // next.
        DeepLinkManager.clearOrgIdCachePreLogin()
    }

    @After
    fun stop() {
        // Ends any signed-in session so that every test starts logged out.
        WPUserManager.endSession()
        server?.stop()
    }

    private fun launch(intent: Intent): Pair<ActivityScenario<Activity>, Activity> {
        // The activity is launched for a result so that tests can read scenario.result after it
        // finishes.
        val scenario = ActivityScenario.launchActivityForResult<Activity>(intent)
        var activity: Activity? = null
        // onActivity runs the block on the main thread before it returns, so activity is set by
        // the next line.
        scenario.onActivity { activity = it }
        return scenario to activity!!
    }

    /**
     * A depth-first search of the view tree that returns the first view passing test, or null.
     */
    private fun findView(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), test) }
        else -> null
    }

    // The pager keeps the page it left composed beside the current one: the button on screen is the one.
    private fun button(activity: Activity, text: String): CoreButton = compose.runOnIdle {
        // getGlobalVisibleRect returns false for a view that is entirely clipped, which excludes
        // the neighbouring page's button with the same text. The cast throws when nothing matches.
        findView(activity.window.decorView) { it is CoreButton && it.text == text && it.getGlobalVisibleRect(Rect()) } as CoreButton
    }

    private fun click(activity: Activity, text: String) {
        val button = button(activity, text)
        // The button is found first and then clicked on the UI thread; waitForIdle lets the
        // resulting recomposition and navigation settle.
        compose.runOnIdle { button.performClick() }
        compose.waitForIdle()
    }

    private fun grantRequested(activity: Activity, vararg permissions: String) {
        // Idling first ensures the permission request triggered by the last click has been made.
        compose.waitForIdle()
        // Only the most recent request is read, and its permissions must match exactly and in the
        // same order.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Delivers a grant for every requested permission straight to the activity, in the same
        // form the system result takes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        compose.waitForIdle()
    }

    // A device without biometrics: the setup offers the passcode.
    private fun withoutBiometrics() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)

    private fun broadcasts(action: String): List<Intent> {
        // Returns the live list: intents for the action that arrive later are appended to it, so
        // callers read it after the step has finished.
        val received = mutableListOf<Intent>()
        BroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, action)
        return received
    }

    @Test
    fun withoutADeepLinkOnboardingEndsInOrganizationSelection() {
        // With the license already accepted, the first screen shown here is the notifications
        // step.
        ref.setEulaAccepted()
        val (_, activity) = launch(onboarding.getPreLoginActivityIntent(app))
        compose.onNodeWithText("Stay up to date").assertExists()
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Share your location").assertExists()
        // Location is step 2 of 3, and after its grant the next click is on the organization
        // choice.
        compose.onNodeWithContentDescription("Step 2 of 3").assertExists()
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click(activity, "Choose organization")

        // Choosing an organization starts the SDK's server list activity, finishes onboarding and
        // records that pre-login onboarding was viewed.
        assertEquals("epic.mychart.android.library.prelogin.WebServerListActivity", shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertTrue(ref.hasUserViewedPreLoginOnboarding(app))
    }

    @Test
    fun aFirstRunPassesThroughOnboardingToTheOrganizationSearchWhosePickSignsInOnItsCard() {
        // The stub is set up with useAsPhonebook so that the organization search below gets its
        // results from it.
        server = PortalServer.start().apply { useAsPhonebook() }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // On a first run the login screen starts PreLoginActivity; the intent is taken here and
        // launched separately.
        val onboardingIntent = shadowOf(login.get()).nextStartedActivity
        assertEquals(PreLoginActivity::class.java.name, onboardingIntent.component?.className)
        // The login screen is paused and stopped while onboarding runs in front of it, and it is
        // restarted further down.
        login.pause().stop()

        val (_, activity) = launch(onboardingIntent)
        // Both welcome boxes must be ticked before the access button can be used.
        compose.onNodeWithContentDescription("I accept the End User License Agreement of Health Portal").performClick()
        compose.onNodeWithContentDescription("I acknowledge the Privacy Policy of Health Portal").performClick()
        click(activity, "Access Health Portal")
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.POST_NOTIFICATIONS)
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click(activity, "Choose organization")

        // The server list activity is built from the intent that onboarding started.
        val search = Robolectric.buildActivity(WebServerListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val results = search.findViewById<ListView>(epic.mychart.android.library.R.id.wp_WebServers_ServerList)
        // Waits for the sectioned list to show before typing the search, and then for the results
        // list to appear.
        awaitUntil { search.findViewById<View>(epic.mychart.android.library.R.id.wp_WebServers_SectionedList).visibility == View.VISIBLE }
        search.supportActionBar!!.customView.findViewById<EditText>(epic.mychart.android.library.R.id.wp_webserversearch_searchbox).setText("bramble")
        awaitUntil { results.visibility == View.VISIBLE }
        // Picking the first result finishes the search screen.
        results.performItemClick(results.getChildAt(0), 0, 0)
        assertTrue(search.isFinishing)

        // The resumed login screen shows the picked organization's card, and the login is
        // performed on that card.
        login.restart().start().resume()
        awaitUntil { login.get().orgCard("BRAMBLE") != null }
        login.get().orgCard("BRAMBLE")!!.logIn("pat", "secret")
        awaitUntil { login.get().isFinishing }
        // Logging in on the card leaves the SDK fully authenticated.
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun theLoginScreensOrgSelectDeepLinkWaitsForOnboardingWhichRunsItAfterItsLastStep() {
        server = PortalServer.start().apply { useAsPhonebook("BRAMBLE") }
        // RIVERSIDE is cached as the pre-login org id before the login screen starts.
        DeepLinkManager.setOrgIdCachePreLogin("RIVERSIDE")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Onboarding may be started after setup returns, so the test waits until some activity has
        // been started.
        awaitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val onboardingIntent = shadowOf(login).nextStartedActivity
        assertEquals(PreLoginActivity::class.java.name, onboardingIntent.component?.className)

        val (_, activity) = launch(onboardingIntent)
        // The access button stays disabled until both boxes are ticked.
        assertFalse(button(activity, "Access Health Portal").isEnabled)
        compose.onNodeWithContentDescription("I accept the End User License Agreement of Health Portal").performClick()
        compose.onNodeWithContentDescription("I acknowledge the Privacy Policy of Health Portal").performClick()
        click(activity, "Access Health Portal")
        assertTrue(ref.getEulaAccepted(app))
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.POST_NOTIFICATIONS)
        // Onboarding is still open after the notifications step; the cached org is acted on only
        // after the last step.
        assertFalse(activity.isFinishing)
        compose.onNodeWithText("Share your location").assertExists()
        click(activity, "Continue")
        grantRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Granting location finishes onboarding, keeps the cached org id and starts the login
        // screen again.
        assertTrue(activity.isFinishing)
        assertEquals("RIVERSIDE", DeepLinkManager.getOrgIdCachePreLogin())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Started again, the login screen takes the organization without onboarding.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        awaitUntil { again.orgPager().adapter?.itemCount == 3 }
        // Drains every started intent and checks that none of them is PreLoginActivity.
        assertTrue(generateSequence { shadowOf(again).nextStartedActivity }.none { it.component?.className == PreLoginActivity::class.java.name })
    }

    @Test
    fun theEulaAndPrivacyPagesShowTheirContentsAndTickTheirWelcomeBoxes() {
        val (_, activity) = launch(onboarding.getPreLoginActivityIntent(app))
        compose.onNodeWithContentDescription("Open the End User License Agreement of Health Portal").performClick()
        val (_, eula) = launch(shadowOf(activity).nextStartedActivity)
        // The license page shows its text in a WebView, which is found by walking the view tree.
        val eulaPage = compose.runOnIdle { findView(eula.window.decorView) { it is WebView } as WebView }
        // The WebView's shadow records the last loaded URL, which here is a bundled asset page.
        assertEquals("file:///android_asset/branding_EULA.html", shadowOf(eulaPage).lastLoadedUrl)
        click(eula, "Accept")
        // Accepting closes the license page.
        assertTrue(eula.isFinishing)

        compose.onNodeWithContentDescription("Open the Privacy Policy of Health Portal").performClick()
        val (_, privacy) = launch(shadowOf(activity).nextStartedActivity)
        click(privacy, "Acknowledge")
        assertTrue(privacy.isFinishing)
        // Both boxes are ticked by the pages' Accept and Acknowledge buttons, without any tap on
        // the boxes themselves.
        compose.onNodeWithContentDescription("I accept the End User License Agreement of Health Portal").assertIsOn()
        compose.onNodeWithContentDescription("I acknowledge the Privacy Policy of Health Portal").assertIsOn()
    }

    @Test
    fun midLoginTermsShowTheOrganizationsTermsWithProgressDotsAndAcceptingThemLetsTheLoginGoOn() {
        // The stub is set up through useWithPatient for "pat", and the login below must succeed
        // before the terms step is opened.
        server = PortalServer.start().apply { useWithPatient("pat") }
        assertEquals(LoginStatus.Success, login("pat", "secret"))
        // Terms come first of two steps, which gives "Step 1 of 2" below.
        onboarding.updateMidLoginOnboardingSteps(arrayListOf(MidLoginOnboardingStep.ORG_TERMS_CONDITIONS, MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP))
        // The listener is registered before the launch so that the completion broadcast cannot be
        // missed.
        val completed = broadcasts(IAuthenticationComponentAPI.ACTION_TERMS_AND_CONDITIONS_COMPLETE)
        val (scenario, activity) = launch(onboarding.getOrgTermsConditionsActivityIntent(app)!!)
        // Polls until the terms text has arrived and been shown.
        waitFor { runCatching { compose.onNodeWithText("Use this site only for your own health care.").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Step 1 of 2").assertExists()

        click(activity, "Accept")
        waitFor { activity.isFinishing }
        assertTrue(server!!.hasAcceptedTermsConditions("pat"))
        // The step finishes with result code 10000, the same code the other completed steps below
        // return.
        assertEquals(10000, scenario.result.resultCode)
        // The default of false means a missing extra fails the check, and single() also proves the
        // broadcast was sent exactly once.
        assertEquals(true, completed.single().getBooleanExtra(IAuthenticationComponentAPI.EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE, false))
    }

    @Test
    fun termsThatCannotLoadSayItCannotBeAcceptedAndDecliningEndsTheStep() {
        server = PortalServer.start().apply { useWithPatient("pat") }
        // Logging in to the organization RIVERSIDE leaves the terms unable to load, as the next
        // wait confirms.
        assertEquals(LoginStatus.Success, login(organization(orgId = "RIVERSIDE", website = "Riverside"), "pat", "secret"))
        val completed = broadcasts(IAuthenticationComponentAPI.ACTION_TERMS_AND_CONDITIONS_COMPLETE)
        val (scenario, activity) = launch(onboarding.getOrgTermsConditionsActivityIntent(app)!!)
        waitFor { runCatching { compose.onNodeWithText("The terms and conditions could not be loaded.").assertExists() }.isSuccess }
        click(activity, "Accept")
        // This pause gives an accept that did go through time to finish the activity before the
        // checks below.
        Thread.sleep(300)
        compose.waitForIdle()
        assertFalse(activity.isFinishing)
        assertFalse(server!!.hasAcceptedTermsConditions("pat"))
        click(activity, "Decline")
        // Declining cancels the step and still broadcasts completion with the extra set to false;
        // the default of true makes a missing extra fail.
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        assertEquals(false, completed.single().getBooleanExtra(IAuthenticationComponentAPI.EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE, true))
    }

    @Test
    fun pushNotificationSetUpAsksForThePermissionAndItsButtonsWaitWhileTheLoadingIndicatorShows() {
        val completed = broadcasts(IAuthenticationComponentAPI.ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE)
        val (scenario, activity) = launch(onboarding.getPushNotificationSetupActivityIntent(app)!!)
        // The loading indicator is shown through the application context, and it disables the
        // screen's Continue button until it is hidden.
        onboarding.showOnboardingLoadingIndicator(app)
        assertFalse(button(activity, "Continue").isEnabled)
        onboarding.hideOnboardingLoadingIndicator(app)
        assertTrue(button(activity, "Continue").isEnabled)

        click(activity, "Continue")
        // Only POST_NOTIFICATIONS is requested, and granting it ends the step.
        grantRequested(activity, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(10000, scenario.result.resultCode)
        // Only the number of completion broadcasts is checked here, not their extras.
        assertEquals(1, completed.size)
    }

    @Test
    fun secondaryLoginSetupWithoutBiometricsOpensThePasscodeScreenAndASetPasscodeEndsTheStep() {
        withoutBiometrics()
        val completed = broadcasts(IAuthenticationComponentAPI.ACTION_SECONDARY_LOGIN_SETUP_COMPLETE)
        val (scenario, activity) = launch(onboarding.getSecondaryLoginSetupActivityIntent(app))
        // Without biometrics the screen offers a passcode, which it starts for a result.
        click(activity, "Set passcode")
        val passcode = shadowOf(activity).nextStartedActivityForResult
        assertEquals("epic.mychart.android.library.passcode.PasscodeSettingActivity", passcode.intent.component?.className)
        // Delivers RESULT_OK from the passcode screen back to the setup activity.
        shadowOf(activity).receiveResult(passcode.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        assertEquals(10000, scenario.result.resultCode)
        assertEquals(true, completed.single().getBooleanExtra(IAuthenticationComponentAPI.EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE, false))
    }

    @Test
    fun secondaryLoginSetupWithBiometricsRegistersTheDeviceWhoseCardLoginALockoutRemoves() {
        // The shadow reports strong biometrics as available, so the setup offers biometric login.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .apply { setCanAuthenticate(true); setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG) }
        server = PortalServer.start().apply { useWithPatient("pat") }
        assertEquals(LoginStatus.Success, login("pat", "secret"))
        val (scenario, activity) = launch(onboarding.getSecondaryLoginSetupActivityIntent(app))
        click(activity, "Turn on biometric login")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(10000, scenario.result.resultCode)

        // The directory is set up only after the login, so a fresh login screen shows the BRAMBLE
        // card.
        server!!.useAsPhonebook("BRAMBLE")
        val card = Robolectric.buildActivity(LoginActivity::class.java).setup().get().let { login -> awaitUntil { login.orgCard("BRAMBLE") != null }; login.orgCard("BRAMBLE")!! }
        // The card offers biometric login because the device was registered during setup.
        card.loginButton("Log in with biometrics")!!.performClick()
        // A lockout error from the prompt removes the device login, so the card loses its
        // biometric button and hasDeviceLogin becomes false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out")
        // Waits for the dialog that reports the lockout.
        awaitUntil { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() == "Too many biometric attempts. Log in another way." }
        assertEquals(null, card.loginButton("Log in with biometrics"))
        assertFalse(WPUserManager.hasDeviceLogin("BRAMBLE", true))
    }

    @Test
    fun aCancelledPasscodeKeepsTheStepOpenAndSkipEndsIt() {
        withoutBiometrics()
        val completed = broadcasts(IAuthenticationComponentAPI.ACTION_SECONDARY_LOGIN_SETUP_COMPLETE)
        val (scenario, activity) = launch(onboarding.getSecondaryLoginSetupActivityIntent(app))
        click(activity, "Set passcode")
        // RESULT_CANCELED from the passcode screen leaves the setup screen open.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertFalse(activity.isFinishing)
        // Skip ends the step with the same result code and sends one completion broadcast.
        click(activity, "Skip")
        assertEquals(10000, scenario.result.resultCode)
        assertEquals(1, completed.size)
    }
}
