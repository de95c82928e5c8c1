package com.brivitra.patientengagement.core.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache

/**
 * The base of the SDK's web view clients: resources of the sites cached for a jump-token URL are
 * served from the deep cache.
 */
open class CoreWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        WebViewDeepCache.getResourceFromDeepCache(request) ?: super.shouldInterceptRequest(view, request)
}
