package com.brivitra.patientengagement.core.mychartweb;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The base chrome client of a {@link MyChartWebViewFragment}: the loading view follows the page's
 * progress, and the page's alerts and confirmations are dismissed when the manager does not allow
 * them to interrupt.
 */
class MyChartChromeClient extends WebChromeClient {
    private final MyChartWebViewFragment _fragment;

    MyChartChromeClient(MyChartWebViewFragment fragment) {
        _fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100 && !_fragment._isDownloadingFile) {
            _fragment.hideLoadingView();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (!_fragment.getManager().allowPopupInterruption()) {
            result.cancel();
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (!_fragment.getManager().allowPopupInterruption()) {
            result.cancel();
            return true;
        }
        return super.onJsConfirm(view, url, message, result);
    }
}
