/*
 * Extends the web view fragment with file downloads, back navigation and loading of the signed-in
 * web session page. The web view's download listener feeds onDownloadStart, which does one of
 * three things: it passes the URL to the download manager, it refuses a blob, or it opens the URL
 * in an external app. The manager's result returns through onDownloadComplete, which opens the
 * file or shows a toast, then hides the loading view. Back presses use askPage to ask the page,
 * through the JavaScript bridge, a chain of yes/no questions, and act on the first yes. The
 * fragment's allowedHosts set is filled by loadWebSessionPage and read by onDownloadStart.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.extensions.uri.getBlobOriginUri
import com.brivitra.patientengagement.core.extensions.uri.isBlobUri
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Assigns downloadManager before registering the listener, because onDownloadStart hands URLs to
 * it; the manager's callback routes every result back into onDownloadComplete.
 */
internal fun MyChartWebViewFragment.initializeDownloadManager(context: Context, webView: WebView) {
    downloadManager = CoreWebViewDownloadManager(
        webView = webView,
        applicationContext = context,
        activity = this,
        fragment = this,
        callback = { result: Result<CoreWebViewDownloadManager.DownloadResult> -> onDownloadComplete(result) },
    )

    webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
        onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
    })
}

internal fun MyChartWebViewFragment.onDownloadStart(
    url: String?,
    userAgent: String?,
    contentDisposition: String?,
    mimetype: String?,
    contentLength: Long
) {
    // A null or unparsable URL returns before the download flag or loading view is touched.
    if (url == null) return
    val uri = Uri.parse(url) ?: return
    lifecycleScope.launch(Dispatchers.Main) {
        _isDownloadingFile = true
        showLoadingView()
        // A null allowedHosts set counts as empty, and this copy is taken once for the whole
        // decision.
        val allowedHosts = allowedHosts?.toList() ?: emptyList()
        // Urls the application should handle itself are not downloaded but passed to launchInExternalApp.
        var shouldDownload = true
        // A blob URI is judged by its origin: it is downloaded only when the app would not handle
        // that origin, and refused when no origin can be read; for example, an origin the app
        // handles gives shouldDownload false, so the blob fails below.
        if (uri.isBlobUri()) {
            val originalUrlFromBlobUri = uri.getBlobOriginUri()?.toString()
            shouldDownload =
                originalUrlFromBlobUri?.let { !WebUtil.applicationShouldHandleUrlWithAllowedHosts(it, allowedHosts) }
                    ?: false
        } else if (WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, allowedHosts)) {
            shouldDownload = false
        }

        if (shouldDownload) {
            downloadManager.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        } else if (!shouldDownload && uri.isBlobUri()) {
            // Reports the refused blob through the normal completion path, which clears the flag,
            // shows the failure toast and hides the loading view.
            onDownloadComplete(Result.failure(IllegalArgumentException("Blob uri not allowed")))
        } else {
            // Non-blob URLs the app handles never reach the manager, so the flag and loading view
            // are reset here instead of in onDownloadComplete.
            launchInExternalApp(uri, false)
            _isDownloadingFile = false
            hideLoadingView()
        }
    }
}

internal fun MyChartWebViewFragment.onDownloadComplete(result: Result<CoreWebViewDownloadManager.DownloadResult>) {
    _isDownloadingFile = false
    // Success does not return after FileViewActivity starts, so the loading view is still hidden
    // and closeOnDownloadComplete still applies; only a null context returns early.
    if (result.isSuccess) {
        val (localUri, mimeType) = result.getOrNull() as CoreWebViewDownloadManager.DownloadResult
        context?.let { startActivity(FileViewActivity.makeIntent(it, localUri, mimeType)) } ?: return
    }
    if (result.exceptionOrNull() != null) {
        Toast.makeText(
            context,
            R.string.wp_generic_download_failed_message,
            Toast.LENGTH_LONG
        ).show()
    }
    hideLoadingView()
    if (closeOnDownloadComplete) {
        tryLogoutAndClose()
    }
}

internal fun MyChartWebViewFragment.tryGoBack() {
    val javascriptInterface = _javascriptInterface
    // Without a bridge the page cannot be asked, so only the web view history decides between
    // going back and closing the component.
    if (javascriptInterface == null) {
        if (_webView?.canGoBack() != true) {
            // If we can't go back in the webView, this means our back stack only has 1 entry.
            componentHost?.closeComponentFragment(id)
        } else {
            // If our back stack has more than 1 entry, simply go back in the webView rather than closing.
            _webView?.goBack()
        }
        return
    }
    // Each check is only made when the previous one found nothing to go back to.
    lifecycleScope.launch {
        // Each await suspends until the page's script callback completes the deferred; popups take
        // priority and web view history comes last, where an empty history logs out and closes.
        if (checkIfPopupExists(javascriptInterface).await()) {
            javascriptInterface.closePopup()
        } else if (checkIfMobileBackImplemented(javascriptInterface).await()) {
            javascriptInterface.tryCallMobileBack()
        } else if (checkIfLegacyMobileBackImplemented(javascriptInterface).await()) {
            javascriptInterface.tryCallLegacyMobileBack()
        } else if (checkIfPreviousStepExists(javascriptInterface).await()) {
            javascriptInterface.goToPreviousStep()
        } else if (checkIfCancelExists(javascriptInterface).await()) {
            javascriptInterface.cancelWorkflow()
        } else if (_webView?.canGoBack() != true) {
            tryLogoutAndClose()
        } else {
            _webView?.goBack()
        }
    }
}

/**
 * Opens the page once the web session is ready: a direct URL inside the signed-in session when it
 * can be used, else a login token for the page, which signs the web view in itself. No URL from
 * the server is an HTTP error.
 */
internal fun MyChartWebViewFragment.loadWebSessionPage(args: MyChartWebArgs) {
    lifecycleScope.launch {
        showLoadingView()
        val ready = WebSessionManager.webSessionIsReady()
        val userContext = args.userContext
        // The direct URL is tried only when the session is ready and a user context exists;
        // otherwise a login token is requested.
        val useDirect = ready && userContext != null &&
            WebSessionManager.canUseDirectUrl(userContext, args.patientContext, args.encounterContext, false)
        var url: String? = null
        var postData: ByteArray? = null
        if (useDirect) {
            WebSessionWebServiceAPI.requestMyChartUrlAsync(args)?.let { response ->
                url = response.redirectURL
                // Hosts sent with the direct URL join allowedHosts, which onDownloadStart reads
                // later.
                response.allowedHosts?.let { allowedHosts.addAll(it) }
            }
        } else {
            WebSessionWebServiceAPI.getLoginTokenAsync(args)?.let { response ->
                url = response.redirectURL
                // For an SSO post, the encoded form data becomes the request body sent by postUrl
                // below.
                if (response.isSSOPost) postData = response.uriEncodedSsoPostData.toByteArray()
                // Set only when the token response actually carried a URL.
                _loadedByLoginToken = url != null
            }
        }
        val webView = _webView
        // Copied to a val because url is a var assigned inside a lambda, which blocks a smart cast
        // to non-null.
        val pageUrl = url
        if (pageUrl == null || webView == null) {
            hideLoadingView()
            _manager.onHttpError(this@loadWebSessionPage)
            return@launch
        }
        // The page's own host is always allowed as well.
        Uri.parse(pageUrl).host?.let { allowedHosts.add(it) }
        WebViewDeepCache.addCacheableSiteForJumpTokenUrl(pageUrl)
        // postUrl is used only when SSO post data was set; otherwise the page is loaded with the
        // shared HTTP header fields.
        postData?.let { webView.postUrl(pageUrl, it) }
            ?: webView.loadUrl(pageUrl, HttpHeaderFieldsManager.getInstance().allHttpHeaderFields)
    }
}

/** Asks the page through the bridge; the answer is whether [isYes] holds for the script's result. */
private fun MyChartWebViewFragment.askPage(javascriptInterface: MyChartJavascriptInterface, script: String, isYes: (String?) -> Boolean): Deferred<Boolean> {
    // The deferred completes only when evaluate invokes its callback, so a caller that awaits it
    // waits until the script answers.
    val answer = CompletableDeferred<Boolean>()
    javascriptInterface.evaluate(script) { answer.complete(isYes(it)) }
    return answer
}

/**
 * Strips surrounding quotes and treats null or non-numeric text as zero: a result of "3" in quotes
 * gives 3 and true, while null or a quoted 0 gives false.
 */
private fun isPositiveCount(value: String?) = (value?.trim('"')?.toIntOrNull() ?: 0) > 0

internal fun MyChartWebViewFragment.checkIfPopupExists(javascriptInterface: MyChartJavascriptInterface) =
    askPage(javascriptInterface, MyChartJavascriptInterface.POPUP_COUNT_SCRIPT, ::isPositiveCount)

/**
 * Only the exact quoted string "true" counts as yes; an unquoted true or a null result counts as
 * no.
 */
internal fun MyChartWebViewFragment.checkIfMobileBackImplemented(javascriptInterface: MyChartJavascriptInterface) =
    askPage(javascriptInterface, MyChartJavascriptInterface.MOBILE_BACK_CHECK_SCRIPT) { it == "\"true\"" }

internal fun MyChartWebViewFragment.checkIfLegacyMobileBackImplemented(javascriptInterface: MyChartJavascriptInterface) =
    askPage(javascriptInterface, MyChartJavascriptInterface.LEGACY_MOBILE_BACK_CHECK_SCRIPT) { it == "\"true\"" }

internal fun MyChartWebViewFragment.checkIfPreviousStepExists(javascriptInterface: MyChartJavascriptInterface) =
    askPage(javascriptInterface, MyChartJavascriptInterface.PREVIOUS_STEP_COUNT_SCRIPT, ::isPositiveCount)

internal fun MyChartWebViewFragment.checkIfCancelExists(javascriptInterface: MyChartJavascriptInterface) =
    askPage(javascriptInterface, MyChartJavascriptInterface.CANCEL_WORKFLOW_COUNT_SCRIPT, ::isPositiveCount)
