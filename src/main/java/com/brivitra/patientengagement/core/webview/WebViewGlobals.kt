package com.brivitra.patientengagement.core.webview

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Helpers shared by the web views for values that the page hands back through a callback. */
object WebViewGlobals {

    /** Calls [function] and suspends until it hands its callback the page's value. */
    suspend fun getValueFromWebFunctionCallback(function: ((String?) -> Unit) -> Unit): String? =
        suspendCoroutine { continuation -> function { value -> continuation.resume(value) } }

    /**
     * Builds the coroutine block that awaits [WebViewGlobals.getValueFromWebFunctionCallback] for [function].
     */
    internal fun getValueFromWebFunctionCallbackAsyncLambda(
        function: ((String?) -> Unit) -> Unit
    ): suspend CoroutineScope.() -> String? = {
        WebViewGlobals.getValueFromWebFunctionCallback(function)
    }
}
