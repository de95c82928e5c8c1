@file:JvmName("CoreWebViewDownloadManagerKt")

package com.brivitra.patientengagement.core.webview

import android.net.Uri
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection

/**
 * Connects, calls the given [block] function on this connection and then
 * disconnects it whether an exception is thrown or not.
 *
 * @param block a function to process this connection.
 * @return the result of [block] function invoked on this connection.
 */
private inline fun <R> HttpURLConnection.use(block: (URLConnection) -> R): R {
    // connect is inside the try, so disconnect still runs if connecting throws.
    try {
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
        // The failure keeps the original URI string and the cause for the caller.
        Result.failure(CoreWebViewDownloadManager.MalformedUrlException(this.toString(), e))
    }
}
