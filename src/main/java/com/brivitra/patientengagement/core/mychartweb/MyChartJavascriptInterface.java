package com.brivitra.patientengagement.core.mychartweb;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The bridge between a {@link MyChartWebViewFragment} and its page: exposed to the page as
 * {@code Android} (the page calls closeWindow and setWebViewState), and used by the fragment to run
 * the page's own back, popup and workflow controls.
 */
public class MyChartJavascriptInterface {
    static final String POPUP_COUNT_SCRIPT = "document.getElementsByClassName('Popup').length";
    static final String CLOSE_POPUP_SCRIPT = "try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}catch(err){Android.closeWindow();}";
    static final String MOBILE_BACK_CHECK_SCRIPT = "(function() {if(window.EpicPx != null && window.EpicPx.MobileIntegration != null && window.EpicPx.MobileIntegration.onMobileBack) {return \"true\"}return \"false\";})();";
    static final String MOBILE_BACK_SCRIPT = "window.EpicPx.MobileIntegration.onMobileBack();";
    static final String LEGACY_MOBILE_BACK_CHECK_SCRIPT = "(function(){if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return \"true\"}})();";
    static final String LEGACY_MOBILE_BACK_SCRIPT = "$afe.jq(window).trigger(\"mobile_back\");";
    static final String PREVIOUS_STEP_COUNT_SCRIPT = "(function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    static final String PREVIOUS_STEP_SCRIPT = "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}";
    static final String CANCEL_WORKFLOW_COUNT_SCRIPT = "document.getElementsByClassName('button cancelworkflow').length";
    static final String CANCEL_WORKFLOW_SCRIPT = "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";

    private final WeakReference<MyChartWebViewFragment> _fragment;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    MyChartJavascriptInterface(@NonNull MyChartWebViewFragment fragment) {
        _fragment = new WeakReference<>(fragment);
    }

    /** Runs the script in the page on the main thread; the callback gets its JSON-encoded result. */
    void evaluate(@NonNull String script, @Nullable ValueCallback<String> callback) {
        _mainHandler.post(() -> {
            MyChartWebViewFragment fragment = _fragment.get();
            if (fragment != null) {
                fragment.runJavascript(script, callback);
            }
        });
    }

    private void run(@NonNull String script) {
        evaluate("(function(){" + script + "})()", null);
    }

    public void closePopup() {
        run(CLOSE_POPUP_SCRIPT);
    }

    public void tryCallMobileBack() {
        run(MOBILE_BACK_SCRIPT);
    }

    public void tryCallLegacyMobileBack() {
        run(LEGACY_MOBILE_BACK_SCRIPT);
    }

    public void goToPreviousStep() {
        run(PREVIOUS_STEP_SCRIPT);
    }

    public void cancelWorkflow() {
        run(CANCEL_WORKFLOW_SCRIPT);
    }

    /** The page asks to close: the manager may finish its work first. */
    @JavascriptInterface
    public void closeWindow() {
        _mainHandler.post(() -> {
            MyChartWebViewFragment fragment = _fragment.get();
            if (fragment != null) {
                fragment.tryLogoutAndClose();
            }
        });
    }

    /** The page reports its workflow state (for example a check-in's outcome) to the manager. */
    @JavascriptInterface
    public void setWebViewState(@Nullable String state) {
        _mainHandler.post(() -> {
            MyChartWebViewFragment fragment = _fragment.get();
            if (fragment != null) {
                fragment.getManager().onWebViewStateChanged(fragment, state);
            }
        });
    }
}
