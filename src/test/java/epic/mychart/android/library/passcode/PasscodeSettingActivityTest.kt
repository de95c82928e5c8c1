/*
 * Robolectric tests of the keypad screen that sets a passcode, for a test user signed in against a
 * stub portal server. Setup points the custom server URL at the stub, enables it, fixes the
 * device's ANDROID_ID and logs in. This lets the device records on the server be matched to this
 * phone. Tests press digit buttons through enter and read the prompt label. They then compare the
 * passcode state stored on the phone with the devices the server holds for the user.
 */
package epic.mychart.android.library.passcode

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.mychartweb.waitFor
import epic.mychart.android.library.R
import epic.mychart.android.library.api.login
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.passcode.PasscodeSettingActivity.PasscodeSettingType
import epic.mychart.android.library.utilities.AccountDeviceProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer
import java.time.Duration

/** The keypad passcode screen of the data file's user casey, signed in against the stub server on casey's phone. */
@RunWith(RobolectricTestRunner::class)
class PasscodeSettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun signIn() {
        server = PortalServer.start()
        // The URL is set before the custom server is switched on, so the login below already goes
        // to the stub.
        MyChartManager.getMyChartManager().customServerUrlValue = server.url() + "/MyChart/api"
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
        // A fixed ANDROID_ID lets the tests pick this phone out of the server's device records by
        // their AndroidId field.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "casey-phone")
        assertEquals(LoginStatus.Success, login("casey", "casey-password"))
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    private fun enter(scenario: ActivityScenario<PasscodeSettingActivity>, digits: String) {
        // Position i in this list holds the button for digit i, so a digit character minus '0'
        // picks its button; for example, '3' - '0' = 3.
        val ids = listOf(R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3, R.id.Passcode_Button4,
            R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8, R.id.Passcode_Button9)
        scenario.onActivity { activity -> digits.forEach { activity.findViewById<TextView>(ids[it - '0']).performClick() } }
        // Advancing the clock by 300 ms runs work the keypad posts with a delay, so the prompt and
        // any result are up to date before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * onActivity runs its block on the main thread before returning, so text already holds the
     * label when it is returned.
     */
    private fun prompt(scenario: ActivityScenario<PasscodeSettingActivity>): String {
        var text = ""
        scenario.onActivity { text = it.findViewById<TextView>(R.id.Passcode_Prompt).text.toString() }
        return text
    }

    @Test
    fun aNewPasscodeEnteredTwiceRegistersThisDeviceAndIsKept() {
        // launchActivityForResult keeps the activity result, so the result code can be checked
        // below.
        val scenario = ActivityScenario.launchActivityForResult<PasscodeSettingActivity>(PasscodeSettingActivity.createNewIntent(app, false))
        enter(scenario, "1234")
        // The first entry only moves the screen on to confirmation.
        assertEquals("Enter the passcode again", prompt(scenario))
        enter(scenario, "1234")
        // Registration with the server is asynchronous, so the test waits until the passcode is
        // stored locally.
        waitFor { AccountDeviceProvider.hasPasscode() }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The server's record for this phone is found by the ANDROID_ID set in signIn.
        val device = server.devices("casey").first { it.get("AndroidId").asString == "casey-phone" }
        // The passcode unlocks a stored login token that equals the device token the server
        // issued.
        assertEquals(device.get("DeviceToken").asString, AccountDeviceProvider.getPasscodeLoginToken("1234"))
        assertTrue(server.hasDeviceToken(device.get("DeviceToken").asString))
        assertEquals("casey", AccountDeviceProvider.getSavedUsername())
    }

    @Test
    fun aMismatchStartsOverAndAWrongPasswordIsRefusedByTheServer() {
        // A NEW passcode set up with the password "wrong", which the server refuses.
        val scenario = ActivityScenario.launch<PasscodeSettingActivity>(PasscodeSettingActivity.createIntent(app, PasscodeSettingType.NEW, "wrong"))
        enter(scenario, "1234")
        enter(scenario, "5678")
        // Two different entries send the screen back to the first step.
        assertEquals("The passcodes did not match. Try again.", prompt(scenario))
        enter(scenario, "1111")
        enter(scenario, "1111")
        // A refusal shows only a toast: no device token appears on the server and nothing is kept
        // locally.
        waitFor { ShadowToast.getTextOfLatestToast() == "The passcode could not be set up." }
        assertTrue(server.devices("casey").none { it.has("DeviceToken") })
        assertFalse(AccountDeviceProvider.hasPasscode())
    }

    @Test
    fun anUpdateKeepsTheNewPasscodeWithoutTheServer() {
        // UPDATE with no password stores the passcode locally; the server issues no device token
        // for it.
        val scenario = ActivityScenario.launchActivityForResult<PasscodeSettingActivity>(PasscodeSettingActivity.createIntent(app, PasscodeSettingType.UPDATE, null))
        enter(scenario, "2468")
        enter(scenario, "2468")
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertTrue(AccountDeviceProvider.hasPasscode())
        assertTrue(server.devices("casey").none { it.has("DeviceToken") })
    }
}
