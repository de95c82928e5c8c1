package com.brivitra.patientengagement.core.webview

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the coroutine block that awaits [WebViewGlobals.getValueFromWebFunctionCallback] for [function].
 */
internal fun getValueFromWebFunctionCallbackAsyncLambda(
    function: ((String?) -> Unit) -> Unit
): suspend CoroutineScope.() -> String? = {
    WebViewGlobals.getValueFromWebFunctionCallback(function)
}
