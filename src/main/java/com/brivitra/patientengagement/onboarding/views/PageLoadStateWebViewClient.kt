/*
 * Mirrors WebView page loading into a Compose `MutableState`: it is false while a page loads and
 * true once it finishes, which drives the spinner in `LegalContentsBody`.
 */
package com.brivitra.patientengagement.onboarding.views

import android.graphics.Bitmap
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.brivitra.patientengagement.core.webview.CoreWebViewClient

class PageLoadStateWebViewClient(private val state: MutableState<Boolean>) : CoreWebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        state.value = true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        state.value = false
    }
}
