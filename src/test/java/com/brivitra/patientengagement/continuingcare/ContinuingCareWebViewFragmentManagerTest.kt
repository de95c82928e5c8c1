/*
 * Checks that a ContinuingCareWebViewFragmentManager attached to a MyChartWebViewFragment reacts
 * when a continuing care page finishes loading. The test signs a patient in on a local
 * PortalServer, records feature-badge calls through a registered MyChartNow component and counts
 * ACTION_PATIENT_ALERTS_INVALIDATED local broadcasts. It then opens the fragment in a
 * ComponentActivity for encounter "E1", fires onPageFinished on the fragment's web view client,
 * and expects exactly one alerts invalidation and one badge invalidation for that encounter.
 */
package com.brivitra.patientengagement.continuingcare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.openComponent
import com.brivitra.patientengagement.core.mychartweb.signIn
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPEEncounter
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The continuing care page: each finished page makes the patient's alerts and the feature's badge out of date. */
@RunWith(RobolectricTestRunner::class)
class ContinuingCareWebViewFragmentManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test's server starts at construction;
     * stop() ends the session and stops it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = PortalServer.start()

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    @Test
    fun aFinishedPageInvalidatesThePatientsAlertsAndTheContinuingCareBadge() {
        // Makes "pat" the patient and signs in, so the active patient context below is not null.
        server.useWithPatient("pat")
        server.signIn()
        // The MyChart Now component is not part of this repository: the test records what it is told.
        val badges = mutableListOf<Pair<String?, String>>()
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, object : IMyChartNowComponentAPI {
            override fun onPatientContextChanged() {}
            override fun invalidateFeatureBadge(context: Context, encounterContext: EncounterContext, featureId: String) {
                // Records the encounter id and feature id of each call.
                badges.add(encounterContext.encounter?.identifier to featureId)
            }
        })
        var alertsInvalidated = 0
        // Counts every alerts-invalidated broadcast sent in the app.
        BroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { alertsInvalidated++ }
        }, IMyChartRefComponentAPI.ACTION_PATIENT_ALERTS_INVALIDATED)

        val patient = WPUser.getActivePatientContext()!!
        // An encounter with id "E1" and no web service URLs, built on the active patient.
        val encounter = EncounterContext(patient.organization, patient.user, patient.patient, object : IPEEncounter {
            override fun getIdentifier() = "E1"
            override fun getWebServiceUrl(type: UrlType): String? = null
        })
        // The "continuingcare" page for this user, patient and encounter.
        val args = MyChartWebArgs(WPUser.getUserContext(), patient, encounter, "continuingcare", null)
        val manager = ContinuingCareWebViewFragmentManager.newInstance(encounter)
        // Starts the activity hosting the fragment with the manager and a close button, and keeps
        // the fragment.
        val (_, fragment) = openComponent(ComponentActivity.makeIntent(app, MyChartWebViewFragment.newInstance(args, manager, null, MyChartWebViewFragment.ButtonStyle.CLOSE)))

        // onPageFinished is called directly with a continuingcare page URL, as the web view would
        // after loading it.
        shadowOf(fragment.webView).webViewClient.onPageFinished(fragment.webView, server.url() + "/MyChart/inside.asp?mode=continuingcare")
        // The main looper is idled so anything the call posted runs before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alertsInvalidated)
        // Exactly one badge call, for encounter "E1" and feature "WB_CONTINUINGCARE".
        assertEquals(listOf("E1" to "WB_CONTINUINGCARE"), badges)
    }
}
