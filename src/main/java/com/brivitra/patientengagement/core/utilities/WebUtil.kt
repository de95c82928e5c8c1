package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import com.brivitra.patientengagement.core.session.IPETheme

object WebUtil {
    private const val MOBILE_OPTIMIZED_COOKIE = "MobileOptimized=1"
    private const val LOCALE_QUERY_PARAM = "lang"
    private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    /** The URL asking for the app's current locale ("lang=en-US"); null for a null URL. */
    @JvmStatic
    fun addLocaleQueryParamToUrl(context: Context, url: String?): String? {
        url ?: return null
        return addOrUpdateQueryParamInUrl(url, LOCALE_QUERY_PARAM, LocaleUtil.currentPELocale().code) ?: url
    }

    /** Opens the URL in a custom tab of the user's browser, its tool bar in the theme's colour. */
    @JvmStatic
    fun launchInternalBrowser(context: Context, url: String?, theme: IPETheme?) {
        url ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
        theme?.let { intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, it.getBrandedColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR)) }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            DeviceUtil.setCustomtabsOpened(true)
        } catch (_: ActivityNotFoundException) {
        }
    }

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
