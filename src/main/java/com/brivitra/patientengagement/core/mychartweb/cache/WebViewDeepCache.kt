package com.brivitra.patientengagement.core.mychartweb.cache

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the static files (scripts, styles, images, fonts) of the sites that login-token URLs lead to,
 * so that web views load them once per run.
 */
object WebViewDeepCache {
    private class CachedResource(val mimeType: String?, val encoding: String?, val bytes: ByteArray)

    private val cacheableSites: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val resources = ConcurrentHashMap<String, CachedResource>()
    private val staticExtensions = setOf("js", "css", "png", "gif", "jpg", "jpeg", "svg", "woff", "woff2", "ttf")

    /** The site is the URL's scheme, host and first path segment, e.g. https://host/MyChart. */
    private fun siteOf(uri: Uri): String? {
        val host = uri.host ?: return null
        return "${uri.scheme}://$host${if (uri.port != -1) ":" + uri.port else ""}/${uri.pathSegments.firstOrNull().orEmpty()}".lowercase()
    }

    /** Off: every resource is left to the web view (the app preferences' WebView cache switch). */
    @Volatile
    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun clearRAMResources() = resources.clear()

    /** This cache keeps its files in memory only, so there is nothing on disc to clear. */
    @JvmStatic
    fun clearDiscResources() {}

    @JvmStatic
    fun fullClearRAMAndDisc() {
        clearRAMResources()
        clearDiscResources()
    }

    @JvmStatic
    fun addCacheableSiteForJumpTokenUrl(url: String?) {
        url?.let { siteOf(Uri.parse(it)) }?.let { cacheableSites.add(it) }
    }

    /** A cached static file of a cacheable site, fetched and kept on first request; null lets the web view load it. */
    @JvmStatic
    fun getResourceFromDeepCache(request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        if (!enabled) return null
        if (!request.method.equals("GET", true) || siteOf(uri) !in cacheableSites) return null
        if (uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase() !in staticExtensions) return null
        val key = uri.toString()
        val resource = resources[key] ?: fetch(key, request.requestHeaders)?.also { resources[key] = it } ?: return null
        return WebResourceResponse(resource.mimeType, resource.encoding, ByteArrayInputStream(resource.bytes))
    }

    private fun fetch(url: String, headers: Map<String, String>?): CachedResource? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else CachedResource(connection.contentType?.substringBefore(';')?.trim(),
                connection.contentType?.substringAfter("charset=", "")?.ifEmpty { null },
                connection.inputStream.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
