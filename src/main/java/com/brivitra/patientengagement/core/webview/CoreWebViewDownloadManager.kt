/*
 * Turns a download the web view starts into a file in the app's cache. onDownloadStart picks a
 * source from the URL: a blob URL is read by a script run in the page, which returns a data URL; a
 * data URL is decoded in place; any other URL is fetched over HTTP on the IO dispatcher. Each
 * source yields a Download of bytes and an optional MIME type, which save writes under the cache's
 * downloads folder. The work runs in the fragment's lifecycle scope, so the callback gets one
 * Result per download unless that scope is cancelled first.
 */
package com.brivitra.patientengagement.core.webview

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.extensions.uri.isBlobUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection

/**
 * Downloads what a web view hands over (http(s), blob: and data: URLs) into the app's cache and
 * reports the local file and its MIME type to [callback].
 */
class CoreWebViewDownloadManager(
    private val webView: WebView,
    private val applicationContext: Context,
    @Suppress("UNUSED_PARAMETER") activity: LifecycleOwner,
    private val fragment: Fragment,
    private val callback: (Result<DownloadResult>) -> Unit
) {
    data class DownloadResult(val localUri: Uri, val mimeType: String)

    class MalformedUrlException(url: String, cause: Throwable) : Exception(url, cause)

    private class Download(val bytes: ByteArray, val mimeType: String?)

    fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        val uri = Uri.parse(url)
        /**
         * Without a user agent from the caller, the request uses the web view's own, so the server
         * sees the same client as the page.
         */
        val agent = userAgent ?: webView.settings.userAgentString
        fragment.lifecycleScope.launch {
            // Each branch yields a Result; a failure in any of them skips the save below and
            // reaches the callback as a failed Result.
            val result = when {
                uri.isBlobUri() -> readBlob(url)
                // Blob URLs are checked first; the data: prefix matches in any letter case.
                url.startsWith(DATA_SCHEME, ignoreCase = true) -> runCatching { decodeDataUrl(url) }
                else -> uri.toURL().mapCatching { withContext(Dispatchers.IO) { fetch(it, agent) } }
            }.mapCatching { download ->
                val type = download.mimeType?.takeIf { it.isNotBlank() } ?: mimeType.orEmpty()
                // The type is the download's own unless it is blank, then the web view's, then an
                // empty string; it also feeds the guessed file name.
                val file = withContext(Dispatchers.IO) { save(url, contentDisposition, type, download.bytes) }
                DownloadResult(Uri.fromFile(file), type)
            }
            callback(result)
        }
    }

    private fun fetch(url: URL, userAgent: String): Download {
        val connection = url.openConnection() as HttpURLConnection
        // Forwarding the web view's cookies lets the request reuse the page's signed-in session.
        CookieManager.getInstance().getCookie(url.toString())?.let { connection.setRequestProperty("Cookie", it) }
        connection.setRequestProperty("User-Agent", userAgent)
        // A Content-Type of "text/html; charset=utf-8" gives "text/html".
        return connection.use { response ->
            Download(response.getInputStream().use { it.readBytes() }, response.contentType?.substringBefore(';')?.trim())
        }
    }

    /** A blob lives only in the page, so the page reads it into a data URL. */
    private suspend fun readBlob(url: String): Result<Download> = runCatching {
        val value = WebViewGlobals.getValueFromWebFunctionCallback { webView.evaluateJavascript(blobScript(url), it) }
        // evaluateJavascript hands back the result JSON-encoded, so the tokener unquotes it; a
        // non-string value such as null fails the cast and the Result.
        decodeDataUrl(JSONTokener(value).nextValue() as String)
    }

    private fun save(url: String, contentDisposition: String?, mimeType: String, bytes: ByteArray): File {
        val directory = File(applicationContext.cacheDir, DOWNLOAD_DIRECTORY).apply { mkdirs() }
        // A later download with the same guessed name overwrites the earlier file.
        return File(directory, URLUtil.guessFileName(url, contentDisposition, mimeType)).apply { writeBytes(bytes) }
    }

    private companion object {
        const val DATA_SCHEME = "data:"
        const val DOWNLOAD_DIRECTORY = "downloads"

        fun decodeDataUrl(url: String): Download {
            // For "data:text/plain;base64,SGk=" the header is "text/plain;base64" and the data
            // "SGk="; a URL without a comma throws here.
            val header = url.substring(DATA_SCHEME.length, url.indexOf(','))
            val data = url.substring(url.indexOf(',') + 1)
            // Data that is not base64 is percent-decoded, then encoded as UTF-8.
            val bytes = if (header.endsWith(";base64")) Base64.decode(data, Base64.DEFAULT) else Uri.decode(data).toByteArray()
            return Download(bytes, header.substringBefore(';'))
        }

        /**
         * The synchronous request reads the body as text in a user-defined charset, and masking
         * each character to its low byte recovers the raw bytes for btoa.
         */
        fun blobScript(url: String): String = """
            (function() {
                var request = new XMLHttpRequest();
                request.open('GET', ${JSONObject.quote(url)}, false);
                request.overrideMimeType('text/plain; charset=x-user-defined');
                request.send();
                var text = request.responseText, binary = '';
                for (var i = 0; i < text.length; i++) binary += String.fromCharCode(text.charCodeAt(i) & 0xff);
                var type = (request.getResponseHeader('Content-Type') || '').split(';')[0];
                return 'data:' + type + ';base64,' + btoa(binary);
            })();
        """.trimIndent()
    }
}

/**
 * Connects, calls the given [block] function on this connection and then
 * disconnects it whether an exception is thrown or not.
 *
 * @param block a function to process this connection.
 * @return the result of [block] function invoked on this connection.
 */
private inline fun <R> HttpURLConnection.use(block: (URLConnection) -> R): R {
    try {
        // Connecting inside the try means disconnect runs even when the connection fails.
        connect()
        return block(this)
    } finally {
        disconnect()
    }
}

/**
 * Parses the URI into [URL]. Catches [MalformedURLException] into [CoreWebViewDownloadManager.MalformedUrlException] error.
 */
private fun Uri.toURL(): Result<URL> {
    return try {
        Result.success(URL(this.toString()))
    } catch (e: MalformedURLException) {
        Result.failure(CoreWebViewDownloadManager.MalformedUrlException(this.toString(), e))
    }
}
