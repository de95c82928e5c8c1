package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager

object WebUtil {
    private const val MOBILE_OPTIMIZED_COOKIE = "MobileOptimized=1"

    @JvmStatic
    fun addQueryParamToUrl(url: String, name: String, value: String?): String =
        Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString()

    /** Sets the parameter, replacing any value it had; null when the URL cannot be parsed. */
    @JvmStatic
    fun addOrUpdateQueryParamInUrl(url: String, name: String, value: String?): String? {
        val uri = Uri.parse(url)
        if (uri.scheme == null || !uri.isHierarchical) return null
        val builder = uri.buildUpon().clearQuery()
        for (existing in uri.queryParameterNames) {
            if (existing == name) continue
            uri.getQueryParameters(existing).forEach { builder.appendQueryParameter(existing, it) }
        }
        return builder.appendQueryParameter(name, value).build().toString()
    }

    /**
     * Whether the app should hand the URL to another app instead of loading it: any scheme other
     * than http(s), or a host outside the allowed hosts (when there are any).
     */
    @JvmStatic
    fun applicationShouldHandleUrlWithAllowedHosts(url: String, allowedHosts: List<String>): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return true
        if (allowedHosts.isEmpty()) return false
        val host = uri.host ?: return true
        return allowedHosts.none { allowed ->
            host.equals(allowed, ignoreCase = true) || host.endsWith(".$allowed", ignoreCase = true)
        }
    }

    @JvmStatic
    fun getDomainFromUrl(url: String?): String? = url?.let { Uri.parse(it).host }?.ifEmpty { null }

    /** Opens the URL in the user's browser. */
    @JvmStatic
    fun launchBrowser(activity: Activity?, url: String) {
        try {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }

    /** Asks the server for the mobile-optimized pages of this URL's site. */
    @JvmStatic
    fun setMobileOptimizedCookie(uri: Uri) {
        val host = uri.host ?: return
        CookieManager.getInstance().setCookie("${uri.scheme}://$host", MOBILE_OPTIMIZED_COOKIE)
    }
}
