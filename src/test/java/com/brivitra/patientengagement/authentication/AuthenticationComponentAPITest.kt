/*
 * Drives the authentication component through getAuthenticationApi() against a local PortalServer
 * under Robolectric, the way other components would call it. Each test starts with no session, no
 * stored PreloginCovidStatus token and no restricted session. It then signs in with login(...) and
 * waits for the API's asynchronous callbacks with awaitUntil, which idles the main looper until
 * the condition holds or 30 seconds pass. The getters re-read the API and the current user context
 * on every access, so checks made after a new login see the new session. After each test the
 * opened activities are destroyed before the server stops.
 */
package com.brivitra.patientengagement.authentication

import android.widget.Button
import android.widget.LinearLayout
import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOptInFragment
import com.brivitra.patientengagement.authentication.login.awaitUntil
import com.brivitra.patientengagement.authentication.login.closeActivities
import com.brivitra.patientengagement.authentication.login.open
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.orgCard
import com.brivitra.patientengagement.authentication.login.useAsPhonebook
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.component.util.getAuthenticationApi
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PortalServer

/** The authentication component as other components call it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthenticationComponentAPITest {
    /**
     * Created afresh in start() for each test and stopped in stop().
     */
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! makes a missing component fail at once rather than in a later call.
     */
    private val api get() = getAuthenticationApi()!!
    private val userContext: UserContext get() = getApplicationApi()!!.currentUserContext!!

    @Before
    fun start() {
        // Ends any session an earlier test left, so each login below starts signed out.
        WPUserManager.endSession()
        server = PortalServer.start()
        // Every test here logs in as this patient, "pat".
        server.useWithPatient("pat")
        // Both the stored token and the current restricted session are cleared, so the has...
        // checks begin false.
        api.removeRestrictedAccessTokenFromDevice(PreloginCovidStatus)
        api.clearCurrentRestrictedAccessSession()
    }

    @After
    fun stop() {
        closeActivities()
        server.stop()
    }

    @Test
    fun theFullFeatureAccessRefreshReloadsThePatientsOnlyWhereTheOrganizationUpdatesThem() {
        // Signed in without PATIENT_ACCESS_UPDATES, so the refresh callback is expected to report
        // false.
        login("pat", "secret")
        var refreshed: Boolean? = null
        api.getFullFeatureAccessInformation(app) { refreshed = it }
        // The callback arrives asynchronously; refreshed stays null until it does.
        awaitUntil { refreshed != null }
        assertFalse(refreshed!!)

        WPUserManager.endSession()
        // Same user again, now with the feature, which turns the callback's answer to true.
        login("pat", "secret", SupportedFeature.PATIENT_ACCESS_UPDATES)
        refreshed = null
        api.getFullFeatureAccessInformation(app) { refreshed = it }
        awaitUntil { refreshed != null }
        assertTrue(refreshed!!)
    }

    @Test
    fun aRestrictedAccessTokenIsCreatedThenLogsInThenIsRemovedFromDeviceAndServer() {
        login("pat", "secret")
        var created: Boolean? = null
        // Either listener method sets created, so the wait also ends on failure and the assertion
        // below reports it.
        api.createRestrictedAccessToken(app, userContext, PreloginCovidStatus, "Pixel", object : IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener {
            override fun onSuccess() { created = true }
            override fun onError(errorMessage: String?) { created = false }
        })
        awaitUntil { created != null }
        assertTrue(created!!)
        val orgId = userContext.organization!!.identifier
        // Tokens are looked up per organization: present for the user's own org id, absent for an
        // id it was not made for.
        assertTrue(api.hasRestrictedAccessToken(PreloginCovidStatus, orgId))
        assertFalse(api.hasRestrictedAccessToken(PreloginCovidStatus, "ELSEWHERE"))

        var patient: PatientContext? = null
        // onError is empty, so a failed token login leaves patient null and the wait below fails
        // only at its timeout.
        api.loginWithRestrictedAccessToken(app, PreloginCovidStatus, userContext.organization as IPEPhonebookEntry, null, object : IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener {
            override fun onLogin(patientContext: PatientContext?) { patient = patientContext }
            override fun onError(errorMessage: String?) {}
        })
        awaitUntil { patient != null }
        // The token login yields the same user and organization that created the token and opens a
        // restricted session.
        assertEquals("pat", (patient!!.user as com.brivitra.patientengagement.authentication.login.models.MyChartUser).username)
        assertEquals(orgId, patient!!.organization!!.identifier)
        assertTrue(api.hasCurrentRestrictedAccessSession())

        // Kept before removal so the server can still be asked about its token string afterwards.
        val token = api.getRestrictedAccessToken(PreloginCovidStatus) as com.brivitra.patientengagement.authentication.models.RestrictedAccessToken
        // The stand-in keeps one session a user: the restricted login replaced the app's, so the user signs in again.
        WPUserManager.endSession()
        login("pat", "secret")
        // Removal needs a signed-in user context; the device-side checks hold at once, including
        // with a null organization, while the server side is awaited.
        api.removeRestrictedAccessTokenFromDeviceAndServer(PreloginCovidStatus, userContext)
        assertFalse(api.hasRestrictedAccessToken(PreloginCovidStatus, null))
        assertFalse(api.hasCurrentRestrictedAccessSession())
        awaitUntil { !server.hasDeviceToken(token.token) }
    }

    @Test
    fun twoFactorInformationOpensItsOptInScreenWhichTurnsItOn() {
        login("pat", "secret", SupportedFeature.TWO_FACTOR_OPT_IN)
        assertTrue(api.supportsTwoFactorOptIn(userContext))
        var information: IAuthenticationComponentAPI.ITwoFactorInformation? = null
        api.loadTwoFactorInformation(userContext, { information = it }, null)
        awaitUntil { information != null }
        assertFalse(information!!.isOptedIn)
        assertTrue(api.getFragmentForTwoFactorOptIn(userContext, information!!) is TwoFactorOptInFragment)

        val intent = api.getIntentForTwoFactorAuthentication(app, userContext, information!!)
        // Turned while it shows, the screen comes back with its step.
        val screen = Robolectric.buildActivity(TwoFactorAuthenticationActivity::class.java, intent).setup().recreate().get()
        // single() fails if recreate() left more than one fragment, so the step shown after
        // rotation is the only one.
        val layout = screen.supportFragmentManager.fragments.single().requireView() as LinearLayout
        (layout.getChildAt(1) as Button).performClick()
        awaitUntil { screen.isFinishing }

        information = null
        // Loading from the server again shows the opt-in was kept.
        api.loadTwoFactorInformation(userContext, { information = it }, null)
        awaitUntil { information != null }
        assertTrue(information!!.isOptedIn)
    }

    @Test
    fun theLoginScreenPublishesTheFavoriteOrganizations() {
        // RIVERSIDE is saved before BRAMBLE.
        server.useAsPhonebook("RIVERSIDE", "BRAMBLE")
        val activity = open(LoginActivity::class.java)
        awaitUntil { activity.orgCard("RIVERSIDE") != null }
        // favoritedOrgs follows the saved order, not alphabetical order.
        assertEquals(listOf("RIVERSIDE", "BRAMBLE"), api.favoritedOrgs.map { it.orgId })
    }
}
