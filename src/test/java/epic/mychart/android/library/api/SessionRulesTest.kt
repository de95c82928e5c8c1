/*
 * Checks three session rules without a server. The first is feature bits read from a user's yearly
 * masks. The second is whether a deep link is allowed given a patient's enabled and disabled
 * features. The third is the idle timeout, seen through WPAPIUserManager's authentication status.
 * Users and patients come from JSON parsed with the app's Gson; the current user and the session
 * timer are global, so each test clears them afterwards.
 */
package epic.mychart.android.library.api

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2025
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import epic.mychart.android.library.api.classes.WPAPIActivity
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAccessResult
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.WPPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.timer.SessionTimer
import epic.mychart.android.library.timer.SessionTimerController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules the signed-in session rests on: feature bits, access to deep links, the idle timeout. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * reified T lets the call site name only the type, which is passed to Gson as a class.
     */
    private inline fun <reified T> parse(json: String): T = GsonUtil.getGson().fromJson(json, T::class.java)

    @After
    fun signOut() {
        // Clears the global user and timer so no test starts signed in or with a running timer.
        WPUser.setCurrentUser(null)
        SessionTimerController.stopTimer()
    }

    @Test
    fun featureBitsAreReadFromEachYearsMask() {
        assertFalse(WPUser.isFeatureAvailable(EpicServicesAvailable2019.PushNotificationDeepLink))
        // Masks are bit sets: 1 has only the lowest bit, and 9 is 1001 in binary, so bits 0 and 3.
        // The test expects MYCHART_PREVIEW_FEATURES among the bits set in 9 and ORGAN_DONOR not.
        WPUser.setCurrentUser(parse("""{"Available2019Features":1,"Available2025Features":9}"""))
        assertTrue(WPUser.isFeatureAvailable(EpicServicesAvailable2019.PushNotificationDeepLink))
        assertTrue(WPUser.isFeatureAvailable(EpicServicesAvailable2025.MYCHART_PREVIEW_FEATURES))
        assertFalse(WPUser.isFeatureAvailable(EpicServicesAvailable2025.ORGAN_DONOR))
    }

    @Test
    fun accessNeedsTheFeatureEnabledAndNotDisabled() {
        val url = WPAPIActivityIdentifier.FutureAppointmentDetails("123", false).deepLinkUrl()!!
        // The ecsn id is carried in the query, as with "9" here.
        assertEquals("epichttp://futureappointment?ecsn=9", WPAPIActivityIdentifier.FutureAppointmentDetails("9", true).deepLinkUrl())
        val enabled = parse<WPPatient>("""{"FeatureInformation":{"EnabledFeatures":["futureappointment"]}}""")
        val disabled = parse<WPPatient>("""{"FeatureInformation":{"EnabledFeatures":["futureappointment"],"DisabledFeatures":["futureappointment"]}}""")
        assertEquals(WPAPIAccessResult.ACCESS_ALLOWED, WPAPIActivity.accessResultForActivity(url, enabled))
        // A feature on both lists counts as disabled.
        assertEquals(WPAPIAccessResult.FEATURE_SETTING_DISABLED, WPAPIActivity.accessResultForActivity(url, disabled))
        // A bare scheme with no page is refused even for the enabled patient, and no intent is
        // made for it.
        assertEquals(WPAPIAccessResult.FEATURE_SETTING_DISABLED, WPAPIActivity.accessResultForActivity("epichttp://", enabled))
        assertNull(WPAPIActivity.makeIntentForActivity("epichttp://", RuntimeEnvironment.getApplication()))
    }

    @Test
    fun theSessionTimesOutWithoutActivityAndANewTokenCountsAsActivity() {
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
        val user = WPUser()
        WPUser.setCurrentUser(user)
        SessionTimerController.startTimer()
        // A user who is not yet fully authenticated counts as limited.
        assertEquals(WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION, WPAPIUserManager.getAuthenticationStatus())
        user.isFullyAuthenticated = true
        ShadowSystemClock.advanceBy(Duration.ofMillis(SessionTimer.timeoutMillis - 1000))
        // With timeout T, this token comes at T-1000 ms and resets the idle time. At T+1000 ms
        // only 2000 ms have passed since the token, so the user is still fully authenticated; a
        // further T then ends the session.
        user.setToken("T2", TokenType.MyChart)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000))
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
        ShadowSystemClock.advanceBy(Duration.ofMillis(SessionTimer.timeoutMillis))
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }
}
