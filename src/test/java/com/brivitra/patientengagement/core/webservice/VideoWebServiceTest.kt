/*
 * Runs the Video API against a stub portal server that checks tokens. A valid ticket returns the
 * video link along with a new ticket that the next call must use. An unknown ticket comes back
 * through the error listener as a server error that carries the HTTP status and the server's
 * message.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class VideoWebServiceTest {
    private lateinit var server: PortalServer

    @Before
    fun pointTheCustomServerAtTheStub() {
        server = PortalServer.start()
        // The stub's base URL plus the API path becomes the custom server, so requests from users
        // without their own URL reach the stub.
        MyChartManager.getMyChartManager().customServerUrlValue = server.url() + "/MyChart/api"
        MyChartManager.getMyChartManager().setCustomServerEnabled(RuntimeEnvironment.getApplication(), true)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun getVideoLinkAnswersForTheUserAndRotatesItsToken() {
        val alex = TestUser("alex", "alex-ticket-1")
        val context = UserContext(TestOrganization, alex)

        val first = GeneratedVideoWebServiceAPI.getApi().getVideoLink(context, "Android", "Welcome").await()
        assertEquals("https://videos.portal.test/alex/welcome.mp4", first.getOrThrow().videoLink)
        // The response replaced the ticket, so the same TestUser now sends a different token.
        assertNotEquals("alex-ticket-1", alex.ticket)

        // The old ticket is spent; the rotated one that the processor stored is accepted.
        assertEquals(true, GeneratedVideoWebServiceAPI.getApi().setVideoHandled(context, "Android", "Welcome").await().getOrThrow().isSuccess)
    }

    @Test
    fun aWrongTokenReachesTheErrorListenerWithTheServersError() {
        val context = UserContext(TestOrganization, TestUser("alex", "stolen"))

        // await turns the error listener's exception into a failed Result, and the cast fails the
        // test if any other exception type arrives.
        val error = GeneratedVideoWebServiceAPI.getApi().getVideoLink(context, "Android", "Welcome").await().exceptionOrNull() as WebServiceFailedException
        assertEquals(WebServiceExceptionType.WebServerError, error.type)
        assertEquals(401, error.httpStatusCode)
        // The exception message is the server's own error text.
        assertEquals("The session token is not valid.", error.message)
    }
}
