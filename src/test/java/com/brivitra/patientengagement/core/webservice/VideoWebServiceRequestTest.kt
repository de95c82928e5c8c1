/*
 * Starts a local HTTP server that records each request's path, first header values and body, and
 * answers with a fixed success JSON. It then points the SDK's custom server URL at that server.
 * Each test calls the generated Video API through await, so the server's handler has filled the
 * requests list by the time the assertions read it.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.sun.net.httpserver.HttpServer
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** What the Video web services send: URL with patient index or -1, headers, JSON body. */
@RunWith(RobolectricTestRunner::class)
class VideoWebServiceRequestTest {
    /**
     * Holds the path, the headers (first value per name) and the body of each request, in order of
     * arrival.
     */
    private val requests = mutableListOf<Triple<String, Map<String, String>, String>>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun recordRequests() {
        // Port 0 asks the system for a free port, and base is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders.mapValues { it.value.first() }
            requests += Triple(exchange.requestURI.path, headers, exchange.requestBody.readBytes().decodeToString())
            val body = "{\"Success\":true}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Requests whose user gives no server URL go to base/custom/api once the custom server is
        // enabled with the application context.
        MyChartManager.getMyChartManager().customServerUrlValue = "$base/custom/api"
        MyChartManager.getMyChartManager().setCustomServerEnabled(RuntimeEnvironment.getApplication(), true)
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun urlsCarryThePatientIndexOrMinusOneAndTheUsersOwnServerComesFirst() {
        val api = GeneratedVideoWebServiceAPI.getApi()
        // A patient context with index 2 puts 2 in the path, while the two user-only contexts
        // below put -1.
        api.getVideoLink(PatientContext(TestOrganization, TestUser("alex", "t"), TestPatient(2)), "Android", "A").await()
        api.logVideoView(UserContext(TestOrganization, TestUser("alex", "t")), "Android", "A").await()
        // sam carries its own URL, and that URL takes precedence over the custom server.
        api.setVideoHandled(UserContext(TestOrganization, TestUser("sam", "t", "$base/own/api")), "Android", "A").await()

        // Each path is the server URL followed by "_2020", the patient index or -1, and the method
        // name.
        assertEquals(
            listOf("/custom/api_2020/2/GetVideoLink", "/custom/api_2020/-1/LogVideoView", "/own/api_2020/-1/SetVideoHandled"),
            requests.map { it.first }
        )
    }

    @Test
    fun headersAndBodyDescribeTheUserAndTheVideo() {
        GeneratedVideoWebServiceAPI.getApi().getVideoLink(UserContext(TestOrganization, TestUser("alex", "t")), "Android", "Welcome").await()

        // single() also asserts that exactly one request was made.
        val (_, headers, body) = requests.single()
        // The Authorization value is a word followed by a space and TestUser's token "alex:t:1".
        assertEquals("MyChart alex:t:1", headers["Authorization"])
        assertEquals("en-US", headers["X-epic-locale"])
        assertEquals("device-1", headers["X-epic-deviceid"])
        assertEquals("MyChart", headers["X-epic-websitename"])
        // Only the version part is fixed; model and OS may be any non-space text because they come
        // from the test device.
        assertTrue(headers["User-agent"]!!.matches(Regex("Epic/11\\.3\\.3 model/\\S* OS/\\S*")))
        // The two string arguments become the Platform and Name fields, in that order.
        assertEquals("{\"Platform\":\"Android\",\"Name\":\"Welcome\"}", body)
    }
}
