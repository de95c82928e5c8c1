/*
 * Base for response processors that look for a replacement session token in response headers and
 * pass it to the current user. The optional UserContext set by the second constructor is its only
 * state; without it, or without a user, the token is ignored. The token is applied later on the
 * main thread.
 */
package com.brivitra.patientengagement.core.webservice.processor

import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType

@Suppress("MaximumLineLength")
abstract class MyChartResponseProcessor<T> : IWebResponseProcessor<T> {
    private var _context: UserContext? = null

    constructor() : super()

    constructor(context: UserContext?) : this() {
        _context = context
    }

    /**
     * Parses the MyChart headers from the web responses. Handles new session tokens for MyChart session if present.
     * @param headerFields [Map] Web response headers
     */
    fun handleMyChartHeaders(headerFields: Map<String, List<String>>?) {


        val newAuthenticationToken: String? = getNewAuthenticationToken(headerFields)

        if (!StringUtils.isNullOrWhiteSpace(newAuthenticationToken)) {

            if (_context?.user != null) {

                // Posting moves setToken onto the main thread, whatever thread parses the
                // response.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // Context and user are read again when the block runs, so a user cleared in
                    // the meantime gets no call.
                    _context?.user?.setToken(newAuthenticationToken!!, TokenType.MyChart)
                }
            }
        }

    }

    private fun getNewAuthenticationToken(headerFields: Map<String, List<String>>?): String? {
        if (headerFields?.containsKey(NEW_TOKEN_HEADER_KEY) == true) {
            val values: List<String>? = headerFields[NEW_TOKEN_HEADER_KEY]
            return if (values != null && values.isNotEmpty()) {
                // Only the first value is used: ["a", "b"] gives "a"; an empty list gives null.
                values[0]
            } else null
        }
        return null
    }

    companion object {
        private const val NEW_TOKEN_HEADER_KEY = "X-Epic-Authenticator"
    }
}
