/*
 * Drives PreferredProvidersActivity over a PortalServer phonebook that holds two saved
 * organizations. Setup grants location permissions, builds the activity and waits until its list
 * shows both rows. shown() reads the org ids of the rows, leaving out footers, and saved() reads
 * the raw string the activity keeps in the "_sys" shared preferences. The tests pick a row, whose
 * result intent then opens LoginActivity on that org; add an org through the search activity's
 * result; and reorder and delete rows in edit mode, checking both the list and the saved string.
 */
package epic.mychart.android.library.prelogin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.awaitUntil
import com.brivitra.patientengagement.authentication.login.orgPager
import com.brivitra.patientengagement.authentication.login.useAsPhonebook
import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter
import epic.mychart.android.library.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.PortalServer

/** The saved organizations: listed, added from the search, removed, reordered and selected for the login screen. */
@RunWith(RobolectricTestRunner::class)
class PreferredProvidersActivityTest {
    private lateinit var server: PortalServer
    private lateinit var controller: ActivityController<PreferredProvidersActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<ReorderableOrganizationListView>(R.id.PreferredProviders_List)
    /**
     * Footer views sit after the organization rows, so counting up to count minus footerViewsCount
     * gives only rows, each backed by a WebServer.
     */
    private fun shown() = (0 until list.count - list.footerViewsCount).map { (list.getItemAtPosition(it) as WebServer).orgId }
    /**
     * The saved order is one string of org ids, each followed by a caret. For example, RIVERSIDE
     * then BRAMBLE is stored as "RIVERSIDE^BRAMBLE^".
     */
    private fun saved() = app.getSharedPreferences("_sys", Context.MODE_PRIVATE).getString("Preference_Webservers", null)

    @Before
    fun start() {
        server = PortalServer.start()
        server.useAsPhonebook("RIVERSIDE", "BRAMBLE")
        // Both location permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        controller = Robolectric.buildActivity(PreferredProvidersActivity::class.java).setup()
        // Loading is asynchronous, so this waits until the adapter is set and both saved
        // organizations appear as rows.
        awaitUntil { list.adapter != null && shown().size == 2 }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun theSavedOrganizationsAreListedAndTheSelectedOneOpensOnTheLoginScreen() {
        assertEquals(listOf("RIVERSIDE", "BRAMBLE"), shown())
        // Clicks position 1, the second row; no view is needed for the click to register.
        list.performItemClick(null, 1, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("BRAMBLE", result.getStringExtra("LoginFragment.Extras_Selected_Org_Id"))

        // The pick's result intent becomes LoginActivity's start intent, and its org pager must
        // then settle on the selected org.
        val login = Robolectric.buildActivity(LoginActivity::class.java, result).setup().get()
        val pager = login.orgPager()
        awaitUntil { (pager.adapter as? OrgViewPagerAdapter)?.getOrgAtPosition(pager.currentItem)?.orgId == "BRAMBLE" }
    }

    @Test
    fun anOrganizationAddedFromTheSearchIsSavedAndSelected() {
        shadowOf(activity).clickMenuItem(R.id.myc_preferredprovidersmenu_add)
        // The add item starts WebServerListActivity for a result. The test answers that request
        // itself instead of running the search.
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebServerListActivity::class.java.name, search.intent.component!!.className)
        // A WebServer made from a custom server gets the org id CUSTOMSERVERORGID, which the
        // assertions below expect.
        val amstel = WebServer.createCustomServer("https://amstel.example/api")
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid", amstel))
        assertEquals(listOf("RIVERSIDE", "BRAMBLE", "CUSTOMSERVERORGID"), shown())
        // The added org is appended last and saved at once, and it also becomes the activity's
        // selected-org result.
        assertEquals("RIVERSIDE^BRAMBLE^CUSTOMSERVERORGID^", saved())
        assertEquals("CUSTOMSERVERORGID", shadowOf(activity).resultIntent.getStringExtra("LoginFragment.Extras_Selected_Org_Id"))
    }

    @Test
    fun inEditModeARowIsDraggedToAnotherPlaceOrRemoved() {
        shadowOf(activity).clickMenuItem(R.id.myc_preferredprovidersmenu_edit)
        // selectPosition, onPositionChanged and onItemsReordered are called in the order a drag
        // produces them. Moving row 0 to 1 swaps the two orgs.
        assertEquals(true, activity.selectPosition(0))
        activity.onPositionChanged(1)
        activity.onItemsReordered(0, 1)
        assertEquals(listOf("BRAMBLE", "RIVERSIDE"), shown())

        // Hands the delete button of the second visible row, now RIVERSIDE, to onDeleteItem, which
        // removes that org.
        activity.onDeleteItem(list.getChildAt(1).findViewById(R.id.wp_provider_delete))
        assertEquals(listOf("BRAMBLE"), shown())
        // Tapping edit again leaves edit mode, after which the saved string holds only the
        // remaining org.
        shadowOf(activity).clickMenuItem(R.id.myc_preferredprovidersmenu_edit)
        assertEquals("BRAMBLE^", saved())
    }
}
