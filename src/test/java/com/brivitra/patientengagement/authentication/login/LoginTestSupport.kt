package com.brivitra.patientengagement.authentication.login

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.fragments.OrgFragment
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUserManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The stub server's phonebook is the app's (custom server set to it); its users log in to its organizations. */
fun PortalServer.useAsPhonebook(vararg savedOrgIds: String) {
    val app = RuntimeEnvironment.getApplication()
    WPUserManager.endSession()
    DeepLinkManager.clearOrgIdCachePreLogin()
    DeepLinkManager.pendDeepLinkForLogin(null)
    useWithPatient("pat", "futureappointment")
    MyChartManager.getMyChartManager().customServerUrlValue = url() + "/phonebook.json"
    MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
    app.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit()
        .putString("Preference_Webservers", savedOrgIds.joinToString("") { "$it^" }).commit()
}

private val opened = mutableListOf<ActivityController<*>>()

/** Starts the activity as Android would; [closeActivities] ends it, and its screens' receivers, after the test. */
fun <T : Activity> open(activityClass: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(activityClass, intent).setup().also { opened.add(it) }.get()

fun closeActivities() {
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
}

/** Runs the main looper, with the server's answers, until [done] holds. */
fun awaitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    assertTrue(done())
}

fun FragmentActivity.loginFragment(): LoginFragment =
    supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single()

fun Activity.orgPager(): ViewPager2 = findViewById(R.id.wp_org_pager)

/** The card of the organization, once the pager has made it. */
fun FragmentActivity.orgCard(orgId: String): OrgFragment? =
    loginFragment().childFragmentManager.fragments.filterIsInstance<OrgFragment>().firstOrNull { it.isCorrectOrgId(orgId) && it.view != null }

fun OrgFragment.find(id: Int): View = requireView().findViewById(id)

/** Types the name and password into the card and presses its login button. */
fun OrgFragment.logIn(username: String, password: String) {
    (find(R.id.wp_login_username) as android.widget.EditText).setText(username)
    (find(R.id.wp_login_password) as android.widget.EditText).setText(password)
    find(R.id.wp_login_button).performClick()
}

/** The card's secondary-login button with the text, while it shows one. */
fun OrgFragment.loginButton(text: String): com.brivitra.patientengagement.core.ui.buttons.CoreButton? =
    (find(R.id.wp_secondary_login_list) as android.view.ViewGroup).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as com.brivitra.patientengagement.core.ui.buttons.CoreButton }.firstOrNull { it.text == text }
    }
