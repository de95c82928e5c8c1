/*
 * Exercises what a login card of LoginActivity does beyond the password, under Robolectric against
 * a local PortalServer set up as the phonebook with BRAMBLE and RIVERSIDE saved. openLogin waits
 * for the BRAMBLE card; openSaml starts SAMLLoginActivity for BRAMBLE's entry, read from the
 * activity's own LoginLiveModel. Web navigation is driven by calling the shadow web view client's
 * shouldOverrideUrlLoading with server URLs directly. Dialogs are read through
 * ShadowDialog.getLatestDialog, which keeps returning the last dialog after it closes, so waits
 * compare its text or identity, not only isShowing.
 */
package com.brivitra.patientengagement.authentication.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.MyChartRefComponentAPI
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.passcode.PasscodeSettingActivity
import epic.mychart.android.library.R.id.Passcode_Button1
import epic.mychart.android.library.R.id.Passcode_Button3
import epic.mychart.android.library.R.id.Passcode_Button5
import epic.mychart.android.library.R.id.Passcode_Button9
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import stubs.PortalServer

/** What a login card does besides the password: SAML, its pre-login pages, removal, and being selected by a broadcast. */
@RunWith(RobolectricTestRunner::class)
class OrgCardTest {
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = PortalServer.start()
        server.useAsPhonebook("BRAMBLE", "RIVERSIDE")
    }

    @After
    fun stop() {
        closeActivities()
        server.stop()
    }

    private fun openLogin(): LoginActivity {
        val activity = open(LoginActivity::class.java)
        awaitUntil { activity.orgCard("BRAMBLE") != null }
        return activity
    }

    private fun openSaml(activity: LoginActivity, loginUrl: String): Pair<SAMLLoginActivity, WebView> {
        // ViewModelProvider on the activity returns the LoginLiveModel the activity already holds,
        // so this is the entry its cards use.
        val bramble = ViewModelProvider(activity)[LoginLiveModel::class.java].getOrganization("BRAMBLE").phonebookEntry as IPEOrganization
        // Opened through open() so stop() destroys it with the other activities.
        val saml = open(SAMLLoginActivity::class.java, SAMLLoginActivity.getSamlIntent(activity, loginUrl, bramble, 0))
        return saml to saml.findViewById(R.id.wp_webview)
    }

    private fun latestDialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun theSamlMobileLoginPageHandsItsTokenToTheCardWhichSignsIn() {
        val activity = openLogin()
        val loginUrl = server.url() + "/MyChart/Authentication/SAML/Login?user=pat"
        val connection = URL(loginUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the mobile login page the server
        // redirects to, can be read and handed to the web view client.
        connection.instanceFollowRedirects = false
        val mobileLoginPage = connection.getHeaderField("Location")
        val (saml, webView) = openSaml(activity, loginUrl)

        // True means the client takes over the load; it finishes the SAML screen at once, and the
        // card then signs in and finishes LoginActivity asynchronously.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mobileLoginPage))
        assertTrue(saml.isFinishing)
        awaitUntil { activity.isFinishing }
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun theSamlLogoutAndErrorPagesShowTheirMessage() {
        val activity = openLogin()
        val (saml, webView) = openSaml(activity, server.url() + "/MyChart/Authentication/SAML/Login?user=pat")
        // The logout page brings its dialog; pressing its positive button ends the SAML screen.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.url() + "/MyChart/bye.asp")
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("You have been logged out.", latestDialogText())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { saml.isFinishing }

        // A second SAML screen, for user "nobody", is sent the error page with status
        // ErrorDuringLogin.
        val (_, errorView) = openSaml(activity, server.url() + "/MyChart/Authentication/SAML/Login?user=nobody")
        shadowOf(errorView).webViewClient.shouldOverrideUrlLoading(errorView, server.url() + "/MyChart/Authentication/SAML/ShowMobileErrorPage?status=ErrorDuringLogin&message=x")
        // The closed logout dialog stays the latest until the new one appears, so the wait keys on
        // the new text.
        awaitUntil { latestDialogText().startsWith("An error happened") }
        // The expected text carries the status in parentheses; the message parameter "x" does not
        // appear in it.
        assertEquals("An error happened during the login. (ErrorDuringLogin)", latestDialogText())
    }

    @Test
    fun aPreLoginFeatureOpensItsPageWhoseCloseItemFinishesIt() {
        val activity = openLogin()
        val features = activity.orgCard("BRAMBLE")!!.find(R.id.wp_feature_container) as LinearLayout
        // The feature buttons appear asynchronously, so one is awaited before the first is
        // clicked.
        awaitUntil { features.childCount > 0 }
        features.getChildAt(0).performClick()
        // The click only records the intent; the page is started from it by its class name.
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val page = open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        val webView = page.findViewById<android.view.ViewGroup>(R.id.wp_prelogin_webview_container).getChildAt(0) as WebView
        assertEquals("https://pay.portal.test/guest", shadowOf(webView).lastLoadedUrl)

        // Idling lets the action bar and content lay out before their positions are compared.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val bar = (page as androidx.appcompat.app.AppCompatActivity).supportActionBar!!
        assertTrue(bar.isShowing)
        assertEquals("", bar.title?.toString().orEmpty())
        val content = page.findViewById<android.view.View>(R.id.wp_prelogin_webview_container)
        val (barAt, contentAt) = IntArray(2).also { page.findViewById<android.view.View>(androidx.appcompat.R.id.action_bar).getLocationInWindow(it) } to IntArray(2).also { content.getLocationInWindow(it) }
        // The content must start at or below the bar's bottom edge: for a bar at y 0 that is 56
        // high, content at y 56 passes and at y 0 fails.
        assertTrue(contentAt[1] >= barAt[1] + bar.height)
        // Pressing the close item finishes the page.
        page.window.decorView.findViewById<android.view.View>(R.id.wp_mychartweb_close).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun removingTheOrganizationFromItsCardTakesItOutOfTheSavedOnes() {
        val activity = openLogin()
        // Manage mode shows each card's remove button.
        activity.findViewById<android.view.View>(R.id.wp_manage_organizations).performClick()
        activity.orgCard("BRAMBLE")!!.find(R.id.remove_org_button).performClick()
        // The removal is confirmed with the dialog's negative button.
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()

        val adapter = activity.orgPager().adapter as OrgViewPagerAdapter
        // Saved "BRAMBLE^RIVERSIDE^" becomes "RIVERSIDE^": one saved organization plus the add
        // page leaves two items, with RIVERSIDE first.
        awaitUntil { adapter.itemCount == 2 }
        assertEquals("RIVERSIDE", adapter.getOrgAtPosition(0)!!.orgId)
        assertEquals("RIVERSIDE^", app.getSharedPreferences("_sys", Context.MODE_PRIVATE).getString("Preference_Webservers", null))
    }

    @Test
    fun theOrgSelectedBroadcastScrollsToASavedOrganizationOrAddsOne() {
        // The pre-login onboarding is done (its component answers only that the user saw it).
        val refApi = MyChartRefComponentAPI()
        // Marks the reference onboarding steps as done.
        refApi.setEulaAccepted(); refApi.setNotificationsOnboardingViewed(); refApi.setLocationOnboardingViewed()
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Onboarding,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IOnboardingComponentAPI::class.java)) { _, _, _ -> null } as IOnboardingComponentAPI)
        // Overwrites the list useAsPhonebook saved, so only BRAMBLE is saved: one card plus the
        // add page gives the two items checked below.
        app.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit().putString("Preference_Webservers", "BRAMBLE^").commit()
        val activity = openLogin()
        val adapter = activity.orgPager().adapter as OrgViewPagerAdapter
        assertEquals(2, adapter.itemCount)

        // RIVERSIDE is in the phonebook but not saved; the broadcast adds it after BRAMBLE,
        // growing the pager from 2 to 3 items and moving it to position 1.
        BroadcastManager.sendLocalBroadcast(app, Intent(com.brivitra.patientengagement.authentication.login.fragments.LoginFragment.ACTION_ORG_SELECT)
            .putExtra(IAuthenticationComponentAPI.EXTRA_ORG_SELECT_ORG_ID, "RIVERSIDE"))
        awaitUntil { adapter.itemCount == 3 && activity.orgPager().currentItem == 1 }
        assertEquals("RIVERSIDE", adapter.getOrgAtPosition(1)!!.orgId)
    }

    @Test
    fun eachCardShowsTheBannerOfItsLoginConfigurationFromTheServerOrFromItsFile() {
        val activity = openLogin()
        // RIVERSIDE's card comes after BRAMBLE's, so it is awaited too, then both banners.
        awaitUntil { activity.orgCard("RIVERSIDE") != null }
        val bramble = activity.orgCard("BRAMBLE")!!
        val riverside = activity.orgCard("RIVERSIDE")!!
        awaitUntil { bramble.find(R.id.wp_info_banner).visibility == android.view.View.VISIBLE && riverside.find(R.id.wp_info_banner).visibility == android.view.View.VISIBLE }
        assertEquals("Scheduled maintenance Sunday night.", (bramble.find(R.id.wp_info_banner_text) as TextView).text.toString())
        // RIVERSIDE's banner is checked through its content description, and its help container
        // must hold exactly one entry.
        assertEquals("Warning: Riverside notice", riverside.find(R.id.wp_info_banner).contentDescription.toString())
        assertEquals(1, (riverside.find(R.id.wp_help_container) as LinearLayout).childCount)
    }

    @Test
    fun aPasscodeSetUpAfterSigningInLogsInOnTheCardAndRunsOutAfterThreeWrongTries() {
        // The passcode is set up while signed in; the session is then ended so the card offers it
        // at the next login.
        var activity = openLogin()
        activity.orgCard("BRAMBLE")!!.logIn("pat", "secret")
        awaitUntil { activity.isFinishing }
        val setup = open(PasscodeSettingActivity::class.java, PasscodeSettingActivity.createNewIntent(app, false))
        val keys = listOf(Passcode_Button3, Passcode_Button5, Passcode_Button9, Passcode_Button1)
        // Keys 3, 5, 9 and 1 are pressed in two rounds, with 300 ms of looper time after each, so
        // the passcode set is 3591, the one entered at the end.
        repeat(2) { keys.forEach { setup.findViewById<android.view.View>(it).performClick() }; shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)) }
        awaitUntil { setup.isFinishing }
        // RESULT_OK shows the setup screen accepted the passcode.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        WPUserManager.endSession()

        activity = openLogin()
        // Once the card has loaded, it lists a "Log in with passcode" secondary button.
        awaitUntil { activity.orgCard("BRAMBLE")!!.loginButton("Log in with passcode") != null }
        val passcodeButton = activity.orgCard("BRAMBLE")!!.loginButton("Log in with passcode")!!
        // Each call presses the passcode button, waits for a dialog other than the one shown
        // before, types the code into its only EditText, presses OK and returns the dialog so it
        // can be pressed again.
        val enter = { code: String ->
            val before = ShadowDialog.getLatestDialog()
            passcodeButton.performClick()
            awaitUntil { ShadowDialog.getLatestDialog().let { it !== before && it?.isShowing == true } }
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            editTexts(dialog.window!!.decorView).single().setText(code)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            dialog
        }
        val dialog = enter("1111")
        // Two more presses of the same dialog with "1111" make three wrong tries in all, which
        // brings the lockout message.
        repeat(2) { dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick() }
        awaitUntil { latestDialogText() == "The passcode was wrong too many times. Log in another way." }

        // The passcode set above, 3591, signs in and finishes the login screen.
        enter("3591")
        awaitUntil { activity.isFinishing }
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    /**
     * Collects EditTexts depth-first in child order; any other view gives an empty list.
     */
    private fun editTexts(view: android.view.View): List<android.widget.EditText> =
        if (view is android.widget.EditText) listOf(view) else if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) } else emptyList()
}
