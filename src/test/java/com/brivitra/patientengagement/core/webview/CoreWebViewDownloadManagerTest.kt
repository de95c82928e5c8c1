/*
 * Feeds URLs to CoreWebViewDownloadManager.onDownloadStart and waits for its result callback.
 * Against a local HTTP server, the file must be fetched with the given user agent and saved under
 * a file URI with its bytes unchanged. The reported MIME type must have its parameters removed. A
 * URL that cannot be parsed must fail with MalformedUrlException.
 */
package com.brivitra.patientengagement.core.webview

import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CoreWebViewDownloadManagerTest {

    private fun download(url: String, mimeType: String? = null): Result<CoreWebViewDownloadManager.DownloadResult> {
        // Each call builds a fresh FragmentActivity, and commitNow attaches the fragment before
        // the manager receives it; the same fragment fills both fragment parameters.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "web").commitNow() }
        var result: Result<CoreWebViewDownloadManager.DownloadResult>? = null
        CoreWebViewDownloadManager(WebView(activity), activity.applicationContext, fragment, fragment) { result = it }
            .onDownloadStart(url, "test-agent", null, mimeType, -1)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 10 ms for up to 30 s, idling the main looper so the callback can be
        // delivered.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // On timeout result is still null, so the non-null assertion throws and the test fails.
        return result!!
    }

    @Test
    fun aServedFileEndsAsALocalFileWithItsMimeType() {
        val bytes = byteArrayOf(37, 80, 68, 70, 0, -1)
        var userAgent: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/summary.pdf") { exchange ->
                userAgent = exchange.requestHeaders.getFirst("User-Agent")
                // A charset parameter is sent so the test can check that it is removed from the
                // reported MIME type.
                exchange.responseHeaders.add("Content-Type", "application/pdf; charset=binary")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            // DownloadResult destructures into the local URI and the MIME type.
            val (localUri, mimeType) = download("http://127.0.0.1:${server.address.port}/files/summary.pdf").getOrThrow()
            assertEquals("file", localUri.scheme)
            assertArrayEquals(bytes, File(localUri.path!!).readBytes())
            assertEquals("application/pdf", mimeType)
            assertEquals("test-agent", userAgent)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aMalformedUrlFailsWithMalformedUrlException() {
        // A MIME type is supplied here, so the failure can come only from the URL.
        val failure = download("not a url", "application/pdf").exceptionOrNull()
        assertTrue(failure is CoreWebViewDownloadManager.MalformedUrlException)
    }
}
