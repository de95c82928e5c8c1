/*
 * Exercises WebServerListActivity's organization search against a PortalServer phonebook. Setup
 * grants location permissions and waits for the sectioned list, which appears once the phonebook
 * has loaded and the device's country is chosen. search() types into the action bar's search box
 * and waits for the flat result list. The tests read results as org ids, pick one and check the
 * result intent and the saved preferred ids, switch country through the dialog's grid, and ask for
 * nearby organizations, which under Robolectric ends in the no-location toast.
 */
package epic.mychart.android.library.prelogin

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import com.brivitra.patientengagement.authentication.login.awaitUntil
import com.brivitra.patientengagement.authentication.login.useAsPhonebook
import epic.mychart.android.library.R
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer

/** The organization search over the stub phonebook: by name, by country, and by the device's location. */
@RunWith(RobolectricTestRunner::class)
class WebServerListActivityTest {
    private lateinit var server: PortalServer
    private lateinit var controller: ActivityController<WebServerListActivity>
    private val activity get() = controller.get()
    private val serverList get() = activity.findViewById<ListView>(R.id.wp_WebServers_ServerList)

    @Before
    fun start() {
        server = PortalServer.start()
        server.useAsPhonebook()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        controller = Robolectric.buildActivity(WebServerListActivity::class.java).setup()
        // The phonebook's servers have arrived and the device's country (US) is selected.
        awaitUntil { activity.findViewById<View>(R.id.wp_WebServers_SectionedList).visibility == View.VISIBLE }
    }

    @After
    fun stop() = server.stop()

    /**
     * Typing switches from the sectioned list to the flat list. Footer rows are left out, so a
     * search with no match returns an empty list even though the footer stays.
     */
    private fun search(text: String): List<String> {
        activity.supportActionBar!!.customView.findViewById<EditText>(R.id.wp_webserversearch_searchbox).setText(text)
        awaitUntil { serverList.visibility == View.VISIBLE }
        return (0 until serverList.adapter.count - serverList.footerViewsCount).map { (serverList.adapter.getItem(it) as WebServer).orgId }
    }

    @Test
    fun searchingByNameFindsTheMatchesAndThePickIsSavedAndReturned() {
        assertEquals(listOf("RIVERSIDE", "RIVERVIEW"), search("river"))
        // A search with no match leaves the list empty apart from a single footer.
        assertEquals(emptyList<String>(), search("zzz"))
        assertEquals(1, serverList.footerViewsCount)

        assertEquals(listOf("RIVERVIEW"), search("riverview"))
        // Picking a row returns its WebServer under the add-org extra key that
        // PreferredProvidersActivity reads, saves its id as preferred and finishes the activity.
        serverList.performItemClick(serverList.getChildAt(0), 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<WebServer>("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid")!!
        assertEquals("Riverview Hospital", picked.organizationName)
        assertEquals(listOf("RIVERVIEW"), PreferredProviderStore.getPreferredOrgIds())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCountryShowsItsOrganizationsAndTheUsGroupsThemByTheirKindOfCare() {
        val sections = activity.findViewById<ExpandableListView>(R.id.wp_WebServers_SectionedList).expandableListAdapter
        // With the US selected, the sections are the kinds of care, in the order asserted.
        assertEquals(listOf("Children's care", "Clinics", "Hospitals"), (0 until sections.groupCount).map { sections.getGroup(it) })

        activity.findViewById<View>(R.id.wp_WebServers_countryButton).performClick()
        // Searches the country dialog's view tree for its grid of country codes.
        val grid = findGrid(ShadowDialog.getLatestDialog().window!!.decorView)
        // first throws if NL is not in the grid, which fails the test.
        val netherlands = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == "NL" }
        grid.performItemClick(null, netherlands, 0)
        awaitUntil { serverList.visibility == View.VISIBLE }
        // Outside the US, the organizations come as a flat list.
        assertEquals(listOf("AMSTEL"), (0 until serverList.adapter.count).map { (serverList.adapter.getItem(it) as WebServer).orgId })
    }

    @Test
    fun searchingByLocationTakesTheNoLocationPathUnderTheTestHost() {
        // Clears toasts from earlier tests so that only this test's toast is matched.
        ShadowToast.reset()
        shadowOf(activity).clickMenuItem(R.id.wp_WebserverList_FilterByLocation)
        // Under Robolectric no location fix arrives, so the activity reports that none is
        // available.
        awaitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.wp_webserver_nolocation) }
    }

    /**
     * Depth-first search for the first GridView. A leaf that is not a grid throws, runCatching
     * turns that into null and firstNotNullOf skips it; when no child holds a grid, firstNotNullOf
     * throws NoSuchElementException in turn.
     */
    private fun findGrid(view: View): GridView = when (view) {
        is GridView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findGrid(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
