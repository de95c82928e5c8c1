/*
 * Opens LoginActivity under Robolectric against a local PortalServer whose phonebook is the app's,
 * with BRAMBLE and RIVERSIDE saved in that order, and uses each organization's card as a user
 * would. openCard waits until the pager has built the card and its view, since cards are made
 * asynchronously. The tests check the pager's pages, a good sign-in and the two ways a sign-in is
 * refused.
 */
package com.brivitra.patientengagement.authentication.login

import android.widget.EditText
import android.widget.TextView
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pririza.mynovant.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PortalServer

/** The login screen against the stub server's phonebook, as a user would use it. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private lateinit var server: PortalServer

    @Before
    fun start() {
        // A fresh server each test; useAsPhonebook also ends any earlier session and rewrites the
        // saved organizations.
        server = PortalServer.start()
        server.useAsPhonebook("BRAMBLE", "RIVERSIDE")
    }

    @After
    fun stop() {
        closeActivities()
        server.stop()
    }

    private fun openCard(orgId: String): Pair<LoginActivity, com.brivitra.patientengagement.authentication.login.fragments.OrgFragment> {
        val activity = open(LoginActivity::class.java)
        awaitUntil { activity.orgCard(orgId) != null }
        return activity to activity.orgCard(orgId)!!
    }

    @Test
    fun listsTheSavedOrganizationsOfThePhonebookThenTheAddPage() {
        val (activity, _) = openCard("BRAMBLE")
        val adapter = activity.orgPager().adapter!!
        // Two saved organizations plus the trailing add page make three items; the add page has no
        // organization, hence the null at position 2.
        assertEquals(3, adapter.itemCount)
        assertEquals("BRAMBLE", (adapter as com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter).getOrgAtPosition(0)!!.orgId)
        assertEquals("RIVERSIDE", adapter.getOrgAtPosition(1)!!.orgId)
        assertNull(adapter.getOrgAtPosition(2))
    }

    @Test
    fun signingInWithNameAndPasswordOpensTheMainScreen() {
        val (activity, card) = openCard("BRAMBLE")
        card.logIn("pat", "secret")
        // A good sign-in finishes the login screen and starts MainActivity.
        awaitUntil { activity.isFinishing }
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndAnEmptyFieldIsRefused() {
        val (activity, card) = openCard("BRAMBLE")
        // An empty password is refused on the device: the field shows the error and no login is
        // left in progress.
        card.logIn("pat", "")
        assertEquals("Enter your Password.", (card.find(R.id.wp_login_password) as EditText).error)
        assertFalse(LoginHelper.alreadyLoggingIn)

        // A wrong password does reach the server; its message appears in a dialog while the user
        // stays signed out on an open login screen.
        card.logIn("pat", "wrong")
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("The username or Password is not correct.", message)
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
        assertFalse(activity.isFinishing)
    }
}
