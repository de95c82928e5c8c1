/*
 * Shows one URL in a JavaScript-enabled web view, keeping navigation inside it only for the hosts
 * listed in its arguments. newInstance stores the URL, the host list and further flags in the
 * argument bundle. The view itself reads only the URL and the hosts.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.login.models.LoginTheme

/**
 * A pre-login web page of the organization. Pages on its allowed hosts open here; any other link
 * opens in the browser.
 */
internal class PreloginInternalWebViewFragment : Fragment() {
    private val allowedHosts: List<String> by lazy { arguments?.getStringArray(ALLOWED_HOSTS_KEY)?.mapNotNull { it?.let { url -> Uri.parse(url).host ?: url } } ?: listOf() }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val host = request.url.host
                // Hosts must match exactly apart from case, so subdomains of an allowed host do
                // not match. Returning false lets the web view load the page itself.
                if (host != null && allowedHosts.any { it.equals(host, ignoreCase = true) }) {
                    return false
                }
                // Every other link, including one without a host, goes to another app through a
                // view intent. Returning true stops the web view from loading it.
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
        }
        // A null URL leaves the web view blank.
        arguments?.getString(URL_KEY)?.let { webView.loadUrl(it) }
        return webView
    }

    companion object {
        private const val URL_KEY = "PreloginInternalWebViewFragment.Url"
        private const val ALLOWED_HOSTS_KEY = "PreloginInternalWebViewFragment.AllowedHosts"
        private const val IS_EXTENSIBILITY_KEY = "PreloginInternalWebViewFragment.IsPreloginExtensibility"
        private const val IS_ROOT_KEY = "PreloginInternalWebViewFragment.IsRoot"
        private const val ORG_ID_KEY = "PreloginInternalWebViewFragment.OrgId"
        private const val THEME_KEY = "PreloginInternalWebViewFragment.Theme"

        fun newInstance(url: String?, allowedHosts: Array<String>, isPreloginExtensibility: Boolean, isRootWebView: Boolean, orgId: String?, loginTheme: LoginTheme) =
            PreloginInternalWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString(URL_KEY, url)
                    putStringArray(ALLOWED_HOSTS_KEY, allowedHosts)
                    putBoolean(IS_EXTENSIBILITY_KEY, isPreloginExtensibility)
                    putBoolean(IS_ROOT_KEY, isRootWebView)
                    putString(ORG_ID_KEY, orgId)
                    putSerializable(THEME_KEY, loginTheme)
                }
            }
    }
}
