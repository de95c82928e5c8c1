/*
 * Creates the background web view bound to the result mode and deferred, then loads the request
 * into it; setup must happen first.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.content.Context

import kotlinx.coroutines.CompletableDeferred

internal fun WebSessionManager.fireBackgroundWebView(
    context: Context,
    resultMode: WebSessionMode,
    deferred: CompletableDeferred<Boolean>,
    webRequest: WebSessionManager.WebSessionUrlRequest
) {
    val bgWebView = setupWebViewReference(context, resultMode, deferred)
    load(bgWebView, webRequest)
}
