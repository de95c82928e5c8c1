/*
 * Drives the account settings screen against a stub PortalServer, checking both what the screen
 * shows and what it sends back. Before each test the server starts, the app is pointed at it, the
 * device id is set to casey-phone and casey logs in. After each test, activities close, the
 * session ends and the server stops, in that order. Tests edit server state through
 * server.devices("casey") and later read it to see what the screen wrote. Compose rows are found
 * by content description, view-based screens are driven through press and type, and dialogs
 * through confirm and dialogMessage.
 */
package epic.mychart.android.library.accountsettings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.google.gson.JsonParser
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.api.login
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUserManager
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.location.LocationManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival.DisableAppointmentArrivalView
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOnboardingFragment
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOptInFragment
import com.brivitra.patientengagement.core.mychartweb.waitFor
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView.PasscodeSettingType
import org.robolectric.shadows.ShadowToast
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.PreferenceUtils
import epic.mychart.android.library.prelogin.WebServer
import org.junit.Assert.assertFalse
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.awaitUntil
import com.brivitra.patientengagement.authentication.login.closeActivities
import com.brivitra.patientengagement.authentication.login.logIn
import com.brivitra.patientengagement.authentication.login.loginButton
import com.brivitra.patientengagement.authentication.login.open
import com.brivitra.patientengagement.authentication.login.orgCard
import com.brivitra.patientengagement.authentication.login.useAsPhonebook
import epic.mychart.android.library.general.WPUser
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The account settings screen of the data file's user casey, signed in against the stub server on casey's phone. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * An empty rule launches nothing; ActivityScenario starts each screen, and the rule finds the
     * Compose content that screen shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun signIn() {
        server = PortalServer.start()
        // The URL and the enabled flag are set before login, so login and every later call go to
        // the stub server.
        MyChartManager.getMyChartManager().customServerUrlValue = server.url() + "/MyChart/api"
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
        // Tests pick this phone's device record by AndroidId casey-phone, for example in
        // pushStatusOnServer.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "casey-phone")
        assertEquals(LoginStatus.Success, login("casey", "casey-password"))
    }

    @After
    fun stop() {
        closeActivities()
        WPUserManager.endSession()
        server.stop()
    }

    /** No load is in progress (the screen's progress overlay is gone). */
    private fun settled() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    /**
     * fetchSemanticsNodes does not throw when nothing matches, so shows and settled can be polled
     * by waitFor. Matching is by substring, so a row label such as "Push notifications\nOn" also
     * checks the row's state.
     */
    private fun shows(text: String) = compose.onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reports a usable strong biometric; tests call this before opening the screens that offer
     * biometrics.
     */
    private fun withBiometrics() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply { setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG) }

    /**
     * Waits until the device row Casey's phone appears, which the tests take as the server data
     * having loaded.
     */
    private fun openSettings(): ActivityScenario<ComponentActivity> =
        ActivityScenario.launch<ComponentActivity>(AccountSettingsView.createIntent(app)).also { waitFor { shows("Casey's phone") } }

    @Test
    fun theScreenShowsTheServersPreferencesAndDevicesAndReloadsOnTheRefreshBroadcast() {
        openSettings()
        assertTrue(shows("Last changed Nov 2, 2026"))
        assertTrue(shows("Email: casey@mail.test"))
        // A device added on the server shows only after the refresh broadcast makes the screen
        // reload.
        server.devices("casey").add(JsonParser.parseString("""{"DeviceId":"D-3","Name":"Casey's watch","AndroidId":"w","PushStatus":"OFF"}""").asJsonObject)
        BroadcastManager.sendLocalBroadcast(app, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS")
        waitFor { shows("Casey's watch") }
        server.devices("casey").removeIf { it.get("DeviceId").asString == "D-3" }
        // A failed push registration result also reloads the device list and shows a toast;
        // removing D-3 first makes that reload visible.
        BroadcastManager.sendLocalBroadcast(app, Intent("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE")
            .putExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false))
        waitFor { !shows("Casey's watch") }
        assertEquals("Push notifications could not be turned on.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsOpenTheirDeepLinks() {
        openSettings()
        val opened = mutableListOf<Intent>()
        for (row in listOf("Change password", "Deactivate account", "Communication preferences")) {
            compose.onNodeWithContentDescription(row, substring = true).performScrollTo().performClick()
            // nextStartedActivity removes the intent it returns, so each row's intent is read
            // right after its click; a null means the row started nothing.
            opened += shadowOf(app).nextStartedActivity ?: error("nothing opened for $row")
        }
        assertEquals(listOf("epichttp://changepassword", "epichttp://accountdeactivation", "epichttp://communicationpreferences"),
            opened.map { it.dataString })
        // Only the first intent is checked for the person id and the switch-context flag.
        assertEquals("P-casey", opened[0].getStringExtra("WprId"))
        assertTrue(opened[0].getBooleanExtra("SwitchPersonContext", false))
    }

    private fun tap(row: String) {
        // performScrollTo brings rows below the fold into view before the click. Idling the main
        // looper runs what the click posted, so dialogs and started activities exist when the next
        // line looks for them.
        compose.onNodeWithContentDescription(row, substring = true).performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the view-based button whose text is [text]. */
    private fun press(scenario: ActivityScenario<*>, text: String) {
        // The click runs on the activity's thread; waitForIdle then lets Compose settle.
        scenario.onActivity { press(it, text) }
        compose.waitForIdle()
    }

    private fun press(activity: Activity, text: String) {
        // Depth-first search of the view tree for the first TextView whose text equals text
        // exactly.
        fun find(v: android.view.View): android.view.View? = when {
            v is TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)
        // The matching text may sit inside a clickable container, so the walk climbs parents to
        // the first view with a click listener. If there is no match or no clickable ancestor,
        // view!! throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? android.view.View
        // A disabled button is passed over without failing, so callers check the outcome rather
        // than the click.
        if (view!!.isEnabled) view.performClick()
    }

    private fun type(scenario: ActivityScenario<*>, text: String) {
        fun find(v: android.view.View): android.widget.EditText? = when (v) {
            is android.widget.EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Sets the text of the first EditText found depth-first; if none is found, !! throws.
        scenario.onActivity { find(it.window.decorView)!!.setText(text) }
        compose.waitForIdle()
    }

    private fun confirm() {
        val dialog = ShadowDialog.getLatestDialog()
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            ?: (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * first throws if casey-phone has no record, as happens after the push test removes it.
     */
    private fun pushStatusOnServer() = server.devices("casey").first { it.get("AndroidId").asString == "casey-phone" }.get("PushStatus").asString

    @Test
    fun pushSendsADeniedUserToAppSettingsTurnsOnAndOffOnTheServerAndRevertsOnAServerError() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications blocked, tapping the row shows a dialog whose confirm button opens
        // the app's details settings instead of changing push status.
        notifications.setNotificationsEnabled(false)
        openSettings()
        tap("Push notifications")
        assertTrue(dialogMessage().startsWith("Notifications are turned off for Health Portal"))
        confirm()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        notifications.setNotificationsEnabled(true)
        tap("Push notifications")
        // Each wait also needs settled, so the next tap does not arrive while the previous change
        // is still loading.
        waitFor { pushStatusOnServer() == "ON" && shows("Push notifications\nOn") && settled() }
        tap("Push notifications")
        waitFor { pushStatusOnServer() == "OFF" && shows("Push notifications\nOff") && settled() }
        tap("Push notifications")
        waitFor { pushStatusOnServer() == "ON" && shows("Push notifications\nOn") && settled() }
        // With the device gone from the server, the next change fails. The test expects the
        // generic server error and the local device still ON.
        server.devices("casey").removeIf { it.get("AndroidId").asString == "casey-phone" }
        tap("Push notifications")
        waitFor { dialogMessage() == app.getString(epic.mychart.android.library.R.string.wp_generic_servererror) }
        assertEquals(Device.PnStatus.ON, AccountDeviceProvider.getCurrentDevice().pnStatus)
    }

    /** A new login screen, signed out, once both organizations' cards are made. */
    private fun openLoginSignedOut(): LoginActivity {
        // Ending the session first makes the login screen open signed out.
        WPUserManager.endSession()
        // Both cards must exist, because biometricButton reads a card with !!.
        return open(LoginActivity::class.java).also { awaitUntil { it.orgCard("BRAMBLE") != null && it.orgCard("RIVERSIDE") != null } }
    }

    /**
     * Null when the card has no Log in with biometrics button.
     */
    private fun LoginActivity.biometricButton(orgId: String) = orgCard(orgId)!!.loginButton("Log in with biometrics")

    @Test
    fun biometricsTurnedOnHereLogInOnTheOrganizationsCardUntilTurnedOff() {
        withBiometrics()
        // Serves BRAMBLE and RIVERSIDE so the login screen has the two cards that
        // openLoginSignedOut waits for.
        server.useAsPhonebook("BRAMBLE", "RIVERSIDE")
        var login = openLoginSignedOut()
        login.orgCard("BRAMBLE")!!.logIn("casey", "casey-password")
        // isFinishing marks the login screen closing after sign-in through the BRAMBLE card.
        awaitUntil { login.isFinishing }
        var settings = openSettings()
        tap("Use biometrics")
        confirm()
        waitFor { shows("Use biometrics\nOn") }
        settings.close()

        login = openLoginSignedOut()
        awaitUntil { login.biometricButton("BRAMBLE") != null }
        // Biometrics were turned on while signed in through BRAMBLE, and the test expects only
        // that card to offer them.
        assertEquals(null, login.biometricButton("RIVERSIDE"))
        login.biometricButton("BRAMBLE")!!.performClick()
        // The shadow completes the pending biometric prompt successfully; the test then waits for
        // a current user.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitUntil { WPUser.getCurrentUser() != null }
        assertEquals("casey", WPUser.getCurrentUser()!!.username)

        settings = openSettings()
        tap("Use biometrics")
        confirm()
        waitFor { shows("Use biometrics\nOff") }
        settings.close()
        assertEquals(null, openLoginSignedOut().biometricButton("BRAMBLE"))
    }

    @Test
    fun aSecondaryLoginKeptForAnotherUserAsksAndThenResetsItBeforeSettingUpThisOne() {
        withBiometrics()
        // A passcode saved for sam sets up another user's quick sign-in on this device.
        AccountDeviceProvider.setPasscodeUsername("sam")
        AccountDeviceProvider.savePasscode(app, "1111")
        openSettings()
        tap("Use biometrics")
        assertTrue(dialogMessage().startsWith("Quick sign-in for"))
        // Confirming removes sam's passcode, and the test then waits for a token saved under
        // casey.
        confirm()
        assertFalse(AccountDeviceProvider.hasPasscode())
        waitFor { AccountDeviceProvider.hasToken() }
        assertEquals("casey", AccountDeviceProvider.getSavedUsername())
    }

    @Test
    fun appointmentArrivalOffConfirmedStopsItBroadcastsAndSavesTheDeviceAndOnOpensItsSetUp() {
        LocationUtil.setAppointmentArrivalEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // One monitored appointment, which turning arrival off is expected to clear.
        PreferenceUtils.putStringSet("wp_arrival_monitored", setOf("appointment-1"))
        val settings = openSettings()
        tap("Appointment arrival")
        // Robolectric records a started activity without running it, so the disable screen is
        // launched here by hand from the recorded intent.
        val disableIntent = shadowOf(app).nextStartedActivity
        var broadcast = false
        // The receiver is registered before Turn off is pressed, so the settings-changed broadcast
        // is caught.
        BroadcastManager.registerLocalReceiver(app, object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: Intent) { broadcast = true }
        }, "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED")
        val disable = ActivityScenario.launchActivityForResult<ComponentActivity>(disableIntent)
        press(disable, "Turn off")
        assertEquals(Activity.RESULT_OK, disable.result.resultCode)
        assertFalse(LocationUtil.isAppointmentArrivalEnabled())
        assertTrue(PreferenceUtils.getStringSet("wp_arrival_monitored").isEmpty())
        assertTrue(broadcast)

        // Delivering the disable screen's OK result to the settings screen makes it save the
        // device. The test sees this as AppointmentArrivalEnabled false on the first casey device
        // on the server.
        settings.onActivity { shadowOf(it).receiveResult(disableIntent, Activity.RESULT_OK, null) }
        waitFor { server.devices("casey")[0].get("AppointmentArrivalEnabled")?.asBoolean == false }
        // With arrival now off, the same row starts the setup activity instead.
        tap("Appointment arrival")
        assertEquals(AppointmentArrivalSetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewPasscodeRegistersThisDeviceForTheLoginCardAndTurningItOffRemovesIt() {
        val passcode = ActivityScenario.launchActivityForResult<ComponentActivity>(PasscodeCapturedWorkflowView.createIntent(app, PasscodeSettingType.New))
        // "12a" is refused, so no casey device gets a DeviceToken.
        type(passcode, "12a")
        press(passcode, "Finish")
        assertTrue(server.devices("casey").none { it.has("DeviceToken") })
        type(passcode, "4827")
        press(passcode, "Finish")
        waitFor { AccountDeviceProvider.hasPasscode() }
        assertEquals(Activity.RESULT_OK, passcode.result.resultCode)
        val token = server.devices("casey").first { it.get("AndroidId").asString == "casey-phone" }.get("DeviceToken").asString
        // WebServer.current is the signed-in organization, and device logins are keyed by its
        // orgId.
        val orgId = WebServer.current!!.orgId
        assertTrue(WPUserManager.hasDeviceLogin(orgId, false))
        // The stored token comes back only for the right passcode (4827, not 4828), and also
        // through a decrypting biometric cipher.
        assertEquals(token, WPUserManager.getDevicePasscodeLoginToken(orgId, "4827"))
        assertEquals(null, WPUserManager.getDevicePasscodeLoginToken(orgId, "4828"))
        assertEquals(token, WPUserManager.getDeviceBiometricLoginToken(orgId, AccountDeviceProvider.getTokenCipher(javax.crypto.Cipher.DECRYPT_MODE)))

        val off = ActivityScenario.launch<ComponentActivity>(PasscodeCapturedWorkflowView.createIntent(app, PasscodeSettingType.Update))
        press(off, "Turn off passcode")
        assertFalse(WPUserManager.hasDeviceLogin(orgId, false))
    }

    @Test
    fun anUpdateChangesThePasscodeOrTurnsItOff() {
        AccountDeviceProvider.savePasscode(app, "1111")
        // The stored Passcode value is kept to show that the change replaced it.
        val hash = AccountDeviceProvider.preferences().getString("Passcode", null)
        val change = ActivityScenario.launchActivityForResult<ComponentActivity>(PasscodeCapturedWorkflowView.createIntent(app, PasscodeSettingType.Update))
        press(change, "Change passcode")
        type(change, "5678")
        press(change, "Finish")
        assertEquals(Activity.RESULT_OK, change.result.resultCode)
        assertEquals("Passcode updated.", ShadowToast.getTextOfLatestToast())
        assertTrue(hash != AccountDeviceProvider.preferences().getString("Passcode", null))

        val off = ActivityScenario.launch<ComponentActivity>(PasscodeCapturedWorkflowView.createIntent(app, PasscodeSettingType.Update))
        press(off, "Turn off passcode")
        assertFalse(AccountDeviceProvider.hasPasscode())
    }

    @Test
    fun contactInformationOpensTheNativeScreenWithoutTheWebPageAndItsResultStartsVerification() {
        val settings = openSettings()
        tap("Contact information")
        val preferences = shadowOf(app).nextStartedActivity
        assertEquals(NotificationPreferencesActivity::class.java.name, preferences.component!!.className)
        // An OK result with launch_email_verification set makes the settings screen start email
        // verification.
        settings.onActivity { shadowOf(it).receiveResult(preferences, Activity.RESULT_OK, Intent().putExtra("launch_email_verification", true)) }
        assertEquals("epichttp://emailverification", shadowOf(app).nextStartedActivity.dataString)

        settings.close()
        WPUserManager.endSession()
        // Logging in again with MO_PERSONAL_INFORMATION passed makes the same row open the
        // personal information page instead of the native screen.
        assertEquals(LoginStatus.Success, login("casey", "casey-password", SupportedFeature.MO_PERSONAL_INFORMATION))
        openSettings()
        tap("Contact information")
        assertEquals("epichttp://personalinformation", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun twoFactorByEmailOpensTheOptInLearnMoreTheOnboardingAndTheAuthenticatorItsDeepLink() {
        WPUserManager.endSession()
        // Signing in again with TWO_FACTOR_OPT_IN passed brings up the two-factor rows, with Email
        // shown as Off.
        assertEquals(LoginStatus.Success, login("casey", "casey-password", SupportedFeature.TWO_FACTOR_OPT_IN))
        openSettings()
        waitFor { shows("Email\nOff") }
        tap("Email\nOff")
        // Started activities are only recorded, so the following clicks still act on the settings
        // screen. The hosted fragment is read from the intent extra.
        assertEquals(TwoFactorOptInFragment::class.java.name, shadowOf(app).nextStartedActivity.getStringExtra("ComponentActivity.EXTRA_FRAGMENT_CLASS"))
        compose.onNodeWithText("Learn more", substring = true).performScrollTo().performClick()
        assertEquals(TwoFactorOnboardingFragment::class.java.name, shadowOf(app).nextStartedActivity.getStringExtra("ComponentActivity.EXTRA_FRAGMENT_CLASS"))
        tap("Authenticator app")
        assertEquals("epichttp://twofactoroptintotp", shadowOf(app).nextStartedActivity.dataString)
    }
}
