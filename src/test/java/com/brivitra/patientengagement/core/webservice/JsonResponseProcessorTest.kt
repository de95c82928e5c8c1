/*
 * Drives the JSON response processor directly with raw bytes and header maps. It checks how the
 * authenticator response header updates the user's stored ticket, and which bodies are reported as
 * parse errors.
 */
package com.brivitra.patientengagement.core.webservice

import android.os.Looper
import com.brivitra.patientengagement.core.model.VideoResponse
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JsonResponseProcessorTest {
    private val user = TestUser("alex", "old")
    private val processor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VideoResponse::class.java, UserContext(TestOrganization, user))

    private fun parse(body: String, headers: Map<String, List<String>> = emptyMap()) =
        runCatching { processor.process(body.toByteArray(), headers) }.also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aBlankOrMissingAuthenticatorKeepsTheTokenAndANewOneReplacesIt() {
        // A whitespace-only header and then no header at all both leave the ticket as "old".
        parse("{}", mapOf("X-Epic-Authenticator" to listOf(" ")))
        parse("{}")
        assertEquals("old", user.ticket)
        // Only the first header value is stored; "ignored" is dropped.
        parse("{}", mapOf("X-Epic-Authenticator" to listOf("new", "ignored")))
        assertEquals("new", user.ticket)
    }

    @Test
    fun malformedOrEmptyJsonIsAParseError() {
        // Truncated JSON, an empty body and a top-level array each fail with WebParseError. The
        // body is passed as the assertion message so a failing case names itself.
        for (body in listOf("{\"VideoLink\":", "", "[1]")) {
            assertEquals(body, WebServiceExceptionType.WebParseError, (parse(body).exceptionOrNull() as WebServiceFailedException).type)
        }
    }
}
