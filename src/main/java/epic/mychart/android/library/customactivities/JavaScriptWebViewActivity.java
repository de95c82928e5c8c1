/*
 * Signs the user in to a web portal page and then drives that page from native code.
 * requestWebLoginUrl waits for the web-session queue, then gets either a direct URL from the
 * session web service or a login token. onLoginUrlReceived records the URL and allowed hosts and
 * registers a session-ready listener, and onSessionReady loads the page and installs the
 * JavaScript bridge under the name "Android". Back, continue-later and logout actions run count
 * scripts through that bridge and pick a button to click, falling back step by step to logging out
 * and finishing. The flags pageLoaded, finishRequested, logoutComplete, awaitingRedirect and
 * backActionGuard, plus two timers, are shared across these paths and coordinate them.
 */
package epic.mychart.android.library.customactivities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.mychartweb.GetMyChartUrlResponse;
import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.brivitra.patientengagement.core.mychartweb.IWebSessionEventListener;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPI;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CookieHelper;
import epic.mychart.android.library.utilities.JsonParser;
import epic.mychart.android.library.utilities.StringUtils2;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.LoginTokenRequester;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppBridge;
import epic.mychart.android.library.webapp.WebAppLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launches a generic web view that supports javascript
 */
public class JavaScriptWebViewActivity extends TitledWebViewActivity
        implements WebAppBridge.TitleChangeListener, IRemoteOrganizationSupport
{

    /**
     * Intent extra holding a web mode; when readIntent finds it, it starts a web login for that
     * mode at once.
     */
    public static final String EXTRA_WEB_MODE = "JavaScriptWebViewActivity.EXTRA_WEB_MODE";

    /**
     * The intent of the workflow of a web mode: it signs in to the mode's page, with the query
     * parameters (an h2g_org_id parameter targets that organization), by direct URL or login token.
     */
    public static Intent makeIntent(Context context, String title, String webMode, ArrayList<Parameter> parameters) {
        // The parameters go under the key "queryparameters", which readIntent reads twice: once to
        // find an h2g_org_id entry and once to pass the whole list to startWebLogin.
        return new Intent(context, JavaScriptWebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_WEB_MODE, webMode)
                .putParcelableArrayListExtra("queryparameters", parameters);
    }

    /**
     * Set in onSessionReady; until then onOffsetChanged skips its margin adjustment.
     */
    protected RelativeLayout webViewContainer;
    /**
     * Set in loadPage and shown or hidden by onProgressChanged, which expects loadPage to have run
     * before any progress callback.
     */
    protected View loadingContainer;

    /**
     * Created in onSessionReady and registered as "Android", the name every script here calls
     * (findElement, closeWindow, getUriPath). Methods that set page-state listeners on it expect
     * onSessionReady to have run already; logoutAndFinish is the only one that checks it for null.
     */
    protected WebAppBridge javascriptBridge;

    /**
     * Returns 1 when some visible previous-step button has a display other than none, otherwise 0,
     * and returns 0 if the script throws. It is wrapped in Android.findElement, so the bridge
     * turns the count into onElementFound or onElementNotFound.
     */
    protected final String previousStepCountScript = "(function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    /**
     * Clicks the first displayed previous-step button and stops iterating; if the script throws,
     * it asks the bridge to close the window instead.
     */
    protected final String previousStepClickScript = "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}";
    /**
     * Count scripts return how many matching elements exist. The paired click scripts click the
     * first one and fall back to Android.closeWindow when it is missing.
     */
    protected final String cancelWorkflowCountScript = "document.getElementsByClassName('button cancelworkflow').length";
    protected final String cancelWorkflowClickScript = "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    protected final String continueLaterCountScript = "document.getElementsByClassName('button continuelater').length";
    protected final String continueLaterClickScript = "try{document.getElementsByClassName('button continuelater')[0].click();}catch(err){Android.closeWindow();}";
    /**
     * Its result comes back from evaluateJavascript as a string; checkPopupPresent treats only the
     * exact value "1" as a popup being present.
     */
    protected final String popupCountScript = "document.getElementsByClassName('Popup').length";
    /**
     * Counts elements that carry either popup class, so one element of each class gives 2.
     */
    protected final String childOrgPopupCountScript = "document.querySelectorAll('.childOrgPopup, .editrelpopup').length";
    /**
     * Clicks every visible lightbox overlay, which closes the open lightboxes.
     */
    protected final String closeLightboxScript = "try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}catch(err){Android.closeWindow();}";
    /**
     * Navigates to the logout link with community logout skipped; logoutLinkScript is the same
     * link expression without the navigation or error fallback.
     */
    protected final String logoutScript = "try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}";
    protected final String logoutLinkScript = "makeLink('Home/Logout?skipCommunityLogout=1')";
    /**
     * Fires a "mobile_back" event on window through the page's jQuery instance so that page
     * handlers can process the back press themselves.
     */
    protected final String mobileBackTriggerScript = "$afe.jq(window).trigger(\"mobile_back\");";
    /**
     * Returns the string "true" only when a mobile_back handler is registered on window. Otherwise
     * the function returns undefined, which never equals the quoted "true" that the caller checks
     * for.
     */
    protected final String mobileBackHandlerCheckScript = "(function(){if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return \"true\"}})();";
    /**
     * Tests for the page's mobile-integration onMobileBack hook and returns "true" or "false" as a
     * string, which evaluateJavascript hands back JSON-quoted.
     */
    protected final String epicPxMobileBackCheckScript = "(function() {if(window.EpicPx != null && window.EpicPx.MobileIntegration != null && window.EpicPx.MobileIntegration.onMobileBack) {return \"true\"}return \"false\";})();";
    protected final String epicPxMobileBackScript = "window.EpicPx.MobileIntegration.onMobileBack();";
    /**
     * If the page's supported-wallets list exists, pushes an entry with digitalWallet 2 and
     * isSupported true onto it. Because this is a push, each call appends another entry.
     */
    private final String enableGooglePayScript =
            "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) " +
                    "{$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}} " +
                    "catch(err) { return String(err); }";
    /**
     * Same as the enable script, but the pushed entry has isSupported false.
     */
    private final String disableGooglePayScript =
            "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) " +
                    "{$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}} " +
                    "catch(err) { return String(err); }";

    /**
     * Becomes true on the first onPageFinished with a non-blank URL before logout, even before the
     * page is validated; onWorkflowComplete clears it. While it is false, back, continue-later and
     * logout simply finish.
     */
    protected boolean pageLoaded = false;
    /**
     * Holds the full URL of the navigation that carried moworkflow=start.
     */
    protected String workflowStartUrl;
    /**
     * Set when back, continue-later or logout begins finishing; a later valid page finish clears
     * it again.
     */
    protected boolean finishRequested = false;
    /**
     * Set in shouldOverrideUrlLoading once navigation to a logout URL starts. After that, the next
     * page finish or unhandled navigation finishes the activity, and onPageStarted stops
     * scheduling the load timeout.
     */
    protected boolean logoutComplete = false;
    /**
     * Toggled by the continue-later probe in checkContinueLaterButton and returned by
     * isMenuAvailable.
     */
    protected boolean optionsMenuEnabled = true;
    /**
     * True from the moment the download prompt is built until it is dismissed; while it is true,
     * onReceivedError only logs.
     */
    protected boolean downloadInProgress = false;
    /**
     * getAndSet(true) lets only one back or continue-later probe chain run at a time.
     * loadInWebView and goBackOrPreviousStep set it back to false once they act, which re-arms the
     * next press.
     */
    protected final AtomicBoolean backActionGuard = new AtomicBoolean(false);
    /**
     * Scheme and host of the first page that finishes as valid; onDestroy clears cookies for it
     * when not in direct-URL mode.
     */
    private String baseUrl;
    /**
     * Cancelled and replaced on each page start; onPageFinished and onDestroy cancel it.
     */
    private Timer loadTimeoutTimer = null;
    /**
     * Non-null while a load below 100 percent is tracked; its presence stops a second overlay
     * timer from being scheduled.
     */
    private Timer progressTimer = null;
    /**
     * True after a direct URL has been handed to onLoginUrlReceived. A login redirect seen while
     * it is true falls back to the login-token path; one seen while it is false ends the activity
     * with an error toast.
     */
    private boolean awaitingRedirect;
    private IWebSessionEventListener sessionReadyListener;
    private IWebSessionEventListener loginRequestListener;
    /**
     * Arguments of the latest login request, built when the session queue completes.
     * loadLoginToken consumes it and sets it to null once the token request has been sent.
     */
    private PendingLoginRequest pendingLoginRequest;
    /**
     * Makes loadLoginToken clear the current web session exactly once, before its first token
     * request.
     */
    private boolean sessionCleared;
    /**
     * Computed in the login listener as "not skipSession and the user supports direct URLs". It
     * decides whether logoutAndFinish just finishes and whether onDestroy restores the session
     * instead of clearing cookies.
     */
    private boolean directUrlSupported = false;
    /**
     * Starts empty; readIntent, the login-token response and onLoginUrlReceived replace it.
     */
    protected OrganizationInfo organizationInfo = new OrganizationInfo();
    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;

    /**
     * Sets the orgContent view to the passed in organization name and logo
     */
    private void bindOrgInfoViews() {
        // The views are looked up on every call. The info block is only ever made visible here,
        // never hidden, so for a non-external organization the layout's own visibility stays in
        // effect.
        orgInfoView = findViewById(R.id.webview_orgInfoView);
        orgIconView = findViewById(R.id.webview_orgIconView);
        orgNameView = findViewById(R.id.webview_orgNameView);

        if (organizationInfo.isExternal()) {
            orgInfoView.setVisibility(View.VISIBLE);
            CommunityUtil.showOrganizationLogo(this, organizationInfo, orgIconView);
            orgNameView.setText(organizationInfo.getOrganizationName());
        }
    }

    private boolean isLoginUrl(Uri url)
    {
        String lastPathSegment = url.getLastPathSegment();
        if (StringUtils2.isNullOrEmpty(lastPathSegment))
        {
            return false;
        }

        String token = url.getQueryParameter("token");
        String action = url.getQueryParameter("action");
        return "login".equalsIgnoreCase(lastPathSegment) &&
                !"logout".equalsIgnoreCase(action) &&
                StringUtils.isNullOrWhiteSpace(token);
    }

    private boolean isDefaultAspUrl(Uri url) {
        String lastPathSegment = url.getLastPathSegment();
        if (StringUtils2.isNullOrEmpty(lastPathSegment)) {
            return false;
        }
        String token = url.getQueryParameter("token");
        String action = url.getQueryParameter("action");
        return "default.asp".equalsIgnoreCase(lastPathSegment) &&
                !"logout".equalsIgnoreCase(action)
                && StringUtils.isNullOrWhiteSpace(token);
    }

    /**
     * Direct URLs need no skipSession, support for the current user, a set-up session, and a match
     * between WebAppLauncher.getSessionProxyIndex() and the active organization type.
     */
    private boolean canUseDirectUrl(boolean skipSession) {
        if (skipSession) {
            return false;
        }
        if (!WebSessionManager.isDirectUrlSupported(WPUser.getUserContext())) {
            return false;
        }
        if (!WebSessionManager.hasSessionSetUp()) {
            return false;
        }
        return (WebAppLauncher.getSessionProxyIndex() == getOrganizationType());
    }

    private void clearSessionCookies() {
        CookieHelper.clearCookies(baseUrl, true);
    }

    /**
     * Runs in two passes. The first call clears the current web session and re-enters from the
     * session-queue completion listener; the second call sends the token request built from
     * pendingLoginRequest. With no pending request or no base context, it shows a server-error
     * toast and finishes.
     */
    private void loadLoginToken() {
        if (isFinishing()) {
            return;
        }
        if (pendingLoginRequest != null && getBaseContext() != null) {
            // Cleared so that a login redirect arriving during the token flow is treated as an
            // error and not retried.
            awaitingRedirect = false;
            try {
                if (!sessionCleared) {
                    // Set before clearing, so the re-entry from the queue listener goes on to the
                    // token request while pendingLoginRequest is still held.
                    sessionCleared = true;
                    WebSessionManager.clearCurrentSession(getBaseContext());
                    WebSessionManager.addWebSessionQueueCompleteListener(true, success -> loadLoginToken());
                    return;
                }

                // The callbacks may arrive after pendingLoginRequest has been set to null below.
                // Another loadLoginToken call without a new request therefore reaches the
                // toast-and-finish branch.
                LoginTokenRequester.requestLoginToken(null, pendingLoginRequest.getUrl(), pendingLoginRequest.getParameters(),
                        pendingLoginRequest.isSsoPost(), pendingLoginRequest.getLoginType(),
                        new LoginTokenRequester.LoginTokenCallback() {

                    @Override
                    public void onTokenReceived(String token, boolean viaPost)
                    {
                        // The token string is JSON parsed under the named response root into a
                        // GetLoginTokenResponse.
                        GetLoginTokenResponse response = JsonParser.parse(token,
                                "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);

                        // Starts from the application-wide printing setting, which is false when
                        // no application component is registered.
                        boolean getPrintingSupported = isPrintingSupported();

                        if (response.getOrganization() != null) {
                            organizationInfo = response.getOrganization();
                            bindOrgInfoViews();

                            // An external organization turns printing off unless response.isPrintingAllowed() is
                            // true. The result is passed to setPrintingSupported() either way.
                            if (organizationInfo != null && organizationInfo.isExternal() && !response.isPrintingAllowed()) {
                                getPrintingSupported = false;
                            }
                        }
                        setPrintingSupported(getPrintingSupported);

                        // The redirect URL is registered as a cacheable site before
                        // onLoginUrlReceived receives it along with the SSO post data and the
                        // organization.
                        WebViewDeepCache.addCacheableSiteForJumpTokenUrl(response.getRedirectUrl());
                        onLoginUrlReceived(response.getRedirectUrl(), response.getAllowedHosts(),
                                response.isSsoPost(), response.getUriEncodedSsoPostData(), response.getOrganization());
                    }

                    @Override
                    public void onTokenError(PhonebookError error)
                    {
                        // Token failures and the IOException below both go to onServerError with
                        // true.
                        onServerError(error, true);
                    }
                }, pendingLoginRequest.isSkipSession(), pendingLoginRequest.getOrganizationId());
                pendingLoginRequest = null;

            } catch (IOException e) {
                PhonebookError error = new PhonebookError();
                error.setException(e);
                onServerError(error, true);
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Checks if a modal window is present and handles it accordingly.
     */
    private void checkPopupPresent() {
        // The back press is resolved through a chain of checks, each run inside the previous
        // check's callback: a popup, then the page's mobile-integration back hook, then a
        // registered mobile_back handler, and finally history back or the previous step. The chain
        // is posted to the UI thread because WebView calls must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(popupCountScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Only a count of exactly one is handled as a popup; zero or two popups go
                        // on to the back-hook checks.
                        if (!StringUtils2.isNullOrEmpty(value) && value.equals("1")) {
                            handleChildOrgPopup();
                        } else {
                            webView.evaluateJavascript(epicPxMobileBackCheckScript, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {

                                    // evaluateJavascript returns string results JSON-encoded, so
                                    // the script's "true" arrives wrapped in quotes.
                                    if (!StringUtils2.isNullOrEmpty(value) && value.equals("\"true\"")) {
                                        loadInWebView("javascript:(function(){" + epicPxMobileBackScript + "})()");
                                    } else {

                                        //try fallback approach.
                                        webView.evaluateJavascript(mobileBackHandlerCheckScript, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                                if (!StringUtils2.isNullOrEmpty(value) && value.equals("\"true\"")) {
                                                    loadInWebView("javascript:(function(){" + mobileBackTriggerScript + "})()");
                                                } else {
                                                    goBackOrPreviousStep();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs javascript to handle a pressing the back button.
     */
    @Override
    public boolean onBack()
    {
        // Before the first page finishes, back simply finishes. It always returns true, so the
        // press never reaches default handling.
        if (!pageLoaded)
        {
            finish();
        }
        else
        {
            // The guard stays set until loadInWebView or goBackOrPreviousStep acts, so presses
            // made while the probe chain is still running are ignored.
            if (!backActionGuard.getAndSet(true))
            {
                finishRequested = true;
                checkPopupPresent();
            }
        }
        return true;
    }

    protected void checkContinueLaterButton()
    {
        // The continue-later probe runs only when menuOptions equals 2; with any other value,
        // optionsMenuEnabled keeps its current value.
        if (menuOptions == 2)
        {
            // The listener is set before the probe script loads so that the bridge's answer
            // reaches this listener.
            javascriptBridge.setPageStateListener(new WebAppBridge.PageStateListener()
            {
                @Override
                public void onElementFound()
                {
                    // The menu is refreshed only when the state actually changes, in either
                    // direction.
                    if (!optionsMenuEnabled)
                    {
                        optionsMenuEnabled = true;
                        refreshOptionsMenu();
                    }
                }

                @Override
                public void onElementNotFound()
                {
                    if (optionsMenuEnabled)
                    {
                        optionsMenuEnabled = false;
                        refreshOptionsMenu();
                    }
                }
            });

            // The probe comes from getContinueLaterCountScript, so a subclass can change what
            // counts as a continue-later button.
            loadInWebView("javascript:(function(){Android.findElement(" + getContinueLaterCountScript() + ");})()");
        }
    }

    protected void refreshOptionsMenu()
    {
        // Invalidates the options menu by default; subclasses may override it.
        invalidateOptionsMenu();
    }

    /**
     * With exactly one child-organization or relationship popup, it fires mobile_back. Otherwise
     * the bridge probes for any popup: if one is found, open lightboxes are closed; if none is
     * found, it moves on to the previous step.
     */
    protected void handleChildOrgPopup(){
        webView.evaluateJavascript(childOrgPopupCountScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!StringUtils2.isNullOrEmpty(value) && value.equals("1")) {
                    loadInWebView("javascript:(function(){" + mobileBackTriggerScript + "})()");

                }  else {

                    javascriptBridge.setPageStateListener(new WebAppBridge.PageStateListener()
                    {
                        @Override
                        public void onElementFound()
                        {
                            loadInWebView("javascript:(function(){" + closeLightboxScript + "})()");
                        }

                        @Override
                        public void onElementNotFound()
                        {
                            goToPreviousStep();
                        }
                    });
                    loadInWebView("javascript:(function(){Android.findElement(" + popupCountScript + ");})()");
                }
            }
        });
    }
    /**
     * Looks for a cancel-workflow button through the bridge. If found, it is clicked; if not,
     * finishAfterCancel runs, which logs out by default. Both scripts come from overridable
     * getters.
     */
    protected void cancelWorkflowStep(){
        javascriptBridge.setPageStateListener(new WebAppBridge.PageStateListener() {
            @Override
            public void onElementFound() {
                loadInWebView("javascript:(function(){" + getCancelWorkflowScript() + "})()");
            }

            @Override
            public void onElementNotFound() {
                // Bridge calls made from page JavaScript arrive on a WebView background thread, so
                // the finish path is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishAfterCancel();
                    }
                });

            }
        });

        loadInWebView("javascript:(function(){Android.findElement(" + getCancelWorkflowCountScript() + ");})()");

    }

    /**
     * Clicks continue later if the button exists; otherwise it logs out and finishes on the UI
     * thread.
     */
    protected void continueLaterStep() {
        javascriptBridge.setPageStateListener(new WebAppBridge.PageStateListener() {
            @Override
            public void onElementFound() {
                loadInWebView("javascript:(function(){" + continueLaterClickScript + "})()");
            }

            @Override
            public void onElementNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logoutAndFinish();
                    }
                });
            }
        });

        loadInWebView("javascript:(function(){Android.findElement(" + continueLaterCountScript + ");})()");

    }

    /**
     * Together with cancelWorkflowStep, this forms the fallback chain: previous-step button, then
     * cancel button, then logout and finish.
     */
    protected void goToPreviousStep(){
        javascriptBridge.setPageStateListener(new WebAppBridge.PageStateListener()
        {
            @Override
            public void onElementFound()
            {
                loadInWebView("javascript:(function(){" + previousStepClickScript + "})()");
            }

            @Override
            public void onElementNotFound()
            {
                cancelWorkflowStep();
            }
        });

        loadInWebView("javascript:(function(){Android.findElement(" + previousStepCountScript + ");})()");
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_web_view_with_loader;
    }

    @Override
    protected void setUpViews()
    {
        super.setUpViews();
        // Applies edge-to-edge system-bar handling to the status bar, action bar, root, main
        // layout and web view container of this layout.
        SystemBarsUtils.configureEdgeToEdge(this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_web_view_container));
    }

    @Override
    protected void onContinueLater()
    {
        // Uses the same pre-load finish and backActionGuard rule as onBack, but probes for
        // continue later instead of a popup.
        if (!pageLoaded)
        {
            finish();
        }
        else
        {
            if (!backActionGuard.getAndSet(true))
            {
                finishRequested = true;
                continueLaterStep();
            }
        }
    }

    @Override
    protected void onLogout()
    {
        if (!pageLoaded)
        {
            finish();
        }
        else
        {
            // Unlike onContinueLater(), this does not check backActionGuard, so repeated presses each start a
            // logout.
            finishRequested = true;
            logoutAndFinish();
        }
    }

    /**
     * Shows a toast and logs out. The load timeout and a blank finished URL call the base version
     * directly and so skip this logout.
     */
    @Override
    protected void onPageCannotBeShown()
    {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        logoutAndFinish();
    }

    @Override
    protected boolean isMenuAvailable()
    {
        return optionsMenuEnabled;
    }

    /**
     * The load timeout is cancelled first, so a finished page, even an invalid one, never also
     * triggers the timeout path.
     */
    @Override
    protected void onPageFinished(WebView view, final String url)
    {
        if (loadTimeoutTimer != null)
        {
            loadTimeoutTimer.cancel();
        }

        if (StringUtils.isNullOrWhiteSpace(url))
        {
            super.onPageCannotBeShown();
        }
        else if (logoutComplete)
        {
            // The logout page is hidden so it is never shown before the activity finishes.
            webView.setVisibility(View.GONE);
            finish();
        }
        else
        {
            if (!pageLoaded)
            {
                pageLoaded = true;
            }

            pageFinished = true;

            if (!isValidPage(url))
            {
                onPageCannotBeShown();
            }
            else
            {
                // A valid page clears finishRequested and runs the continue-later probe again for
                // the new page.
                finishRequested = false;
                checkContinueLaterButton();

                if (StringUtils2.isNullOrEmpty((baseUrl)))
                {
                    Uri uri = Uri.parse(url);
                    baseUrl =  uri.getScheme() + "://" + uri.getHost() ;
                }
            }
        }
    }

    /**
     * Makes the web view visible if needed, then sets alpha to 1 when enabled or 0.5 when dimmed.
     */
    protected void setWebViewAlpha(boolean enabled){
        if(webView.getVisibility() != View.VISIBLE){
            webView.setVisibility(View.VISIBLE);
        }

        webView.setAlpha(enabled ? 1f:.5f);
    }


    protected void handleCompleteAndClose(Uri uri)
    {
        // By default this logs out and finishes; subclasses may use the URI.
        logoutAndFinish();
    }

    /**
     * The moworkflow values are matched without regard to case; complete, completeandclose and
     * start each have a handler, and any other value is ignored. Example: ...?moworkflow=Start
     * stores the whole URL in workflowStartUrl.
     */
    protected void handleMoWorkflowParam(String url){
        Uri uri = Uri.parse(url);

        if (uri.getQueryParameterNames().contains("moworkflow"))
        {
            String moworkflow = uri.getQueryParameter("moworkflow");

            if (moworkflow.equalsIgnoreCase("complete"))
            {
                onWorkflowComplete(uri);
            }
            else if (moworkflow.equalsIgnoreCase("completeandclose"))
            {
                handleCompleteAndClose(uri);
            }
            else if (moworkflow.equalsIgnoreCase("start"))
            {
                workflowStartUrl = uri.toString();
            }
        }
    }

    protected final void addSessionReadyListener()
    {
        // Each call registers a further listener, so onSessionReady runs once for every
        // registration that completes.
        sessionReadyListener = success -> onSessionReady();

        WebSessionManager.addWebSessionQueueCompleteListener(sessionReadyListener);
    }

    /**
     * Loads pageUrl through the base class, binds the organization views and installs the bridge.
     * It runs after loadPage and again after each onLoginUrlReceived with a valid URL.
     */
    protected void onSessionReady()
    {
        // Wait for session initialization before
        // completing the rest of Activity setup.
        super.loadPage();
        bindOrgInfoViews();
        webViewContainer = findViewById(R.id.wp_web_view_container);

        // When no host list was supplied, allowed hosts are seeded with the host of pageUrl only. A URL
        // with no host, or no URL yet (a login URL still on its way), leaves allowedHosts null.
        if (allowedHosts == null && pageUrl != null)
        {
            Uri uri = Uri.parse(pageUrl);
            if (uri != null)
            {
                String uriString = uri.getHost();
                if (!StringUtils2.isNullOrEmpty(uriString))
                {
                    allowedHosts = new ArrayList<>();
                    allowedHosts.add(uriString);
                }
            }
        }

        // Use the javascript bridge to start the javascript implementation
        javascriptBridge = new WebAppBridge(JavaScriptWebViewActivity.this);
        // The download listener is attached only when shouldUseDownloadListener allows it, and the
        // bridge is told that downloads are supported so the page can offer them.
        if (shouldUseDownloadListener())
        {
            webView.setDownloadListener(createDownloadListener());
            javascriptBridge.setDownloadsSupported(true);
        }
        // The bridge reports whether the wallet is supported, and the matching script is pushed
        // into the page.
        javascriptBridge.setGooglePayListener((IGooglePayListener) supported ->
        {
            if (supported)
            {
                enableGooglePay();
            }
            else
            {
                disableGooglePay();
            }
        });
        javascriptBridge.setTitleChangeListener(JavaScriptWebViewActivity.this);
        // Must stay "Android", because every script in this class calls the bridge by that name.
        webView.addJavascriptInterface(javascriptBridge, "Android");
    }

    /**
     * Rejects err.asp, default.asp that has neither mode nor action, and inside.asp whose first
     * comma-separated mode part is "error". Example: inside.asp?mode=Error,5 splits into
     * ["Error","5"] and gives false; a URL with no last path segment gives true.
     */
    protected boolean isValidPage(String url)
    {
        Uri uri = Uri.parse(url);
        String pageName = uri.getLastPathSegment();
        if (StringUtils2.isNullOrEmpty((pageName)))
        {
            return true;
        }

        String mode = uri.getQueryParameter("mode");
        String action = uri.getQueryParameter("action");

        if (pageName.equalsIgnoreCase("err.asp"))
        {
            return false;
        }
        if (pageName.equalsIgnoreCase("default.asp") && mode == null && action == null)
        {
            return false;
        }

        if (pageName.equalsIgnoreCase("inside.asp") && mode != null)
        {
            String[] urlParts = mode.split(",");
            if (urlParts.length > 0 && urlParts[0].equalsIgnoreCase("error"))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Hook run when no cancel button exists; by default it logs out and finishes.
     */
    protected void finishAfterCancel()
    {
        logoutAndFinish();
    }

    /**
     * In direct-URL mode it just finishes, and onDestroy then restores the session. Otherwise the
     * page computes the logout link and hands its path to the bridge, and the navigation callback
     * either finishes or loads that path on pageUrl's origin.
     */
    protected void logoutAndFinish()
    {
        if (javascriptBridge != null)
        {
            javascriptBridge.setNavigationCallback(new WebAppBridge.NavigationCallback()
            {
                @Override
                public void onCloseRequested()
                {
                    finish();
                }

                @Override
                public void onPathReceived(String path)
                {
                    // The path from the bridge is appended to the scheme and authority (host and
                    // port) of pageUrl, so it must begin with a slash.
                    Uri uri = Uri.parse(pageUrl);

                    loadInWebView(uri.getScheme() + "://" + uri.getEncodedAuthority() + path);
                }
            });
        }

        if (directUrlSupported) {
            finish();
        } else {
            // The try navigates to the logout link, and the catch asks the bridge to close the
            // window. The link is then passed to Android.getUriPath, which leads to onPathReceived
            // above.
            loadInWebView("javascript:(function(){try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}Android.getUriPath(makeLink('Home/Logout?skipCommunityLogout=1'));})()");
        }
    }

    /**
     * Posts both page URLs and javascript: URLs to the UI thread. The guard is reset even when
     * webView is null, which is what re-arms back and continue-later after each scripted step.
     */
    protected void loadInWebView(final String url)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null)
                {
                    webView.loadUrl(url);
                }

                backActionGuard.set(false);
            }
        });
    }

    protected void enableGooglePay()
    {
        loadInWebView("javascript:(function(){"+ enableGooglePayScript + "})()");
    }

    protected boolean isLogoutUrl(String newUrl)
    {
        Uri uri = Uri.parse(newUrl);
        String pageName = uri.getLastPathSegment();
        if (StringUtils2.isNullOrEmpty((pageName)))
        {
            return false;
        }


        if (pageName.equalsIgnoreCase("bye.asp"))
        {
            return true;
        }

        String lowercaseUrl = StringUtils2.toLowerCase(newUrl);
        return lowercaseUrl.contains("action=logout");
    }


    protected void disableGooglePay()

    {
        loadInWebView("javascript:(function(){"+ disableGooglePayScript + "})()");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelled so the timeout cannot call super.onPageCannotBeShown() after destruction.
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        // Session cookies are kept in direct-URL mode and handed to WebAppLauncher.restoreSession instead of
        // being cleared.
        if (!directUrlSupported) {
            clearSessionCookies();
        } else {
            WebAppLauncher.restoreSession(getApplicationContext(), getOrganizationType());
        }

        // Lets the home page component, if one is registered, know that its feed needs reloading
        // after this workflow.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null)
        {
            homePageComponentAPI.notifyFeedInvalidated(this);
        }
    }

    /**
     * Adjust the webview container size based upon the appbarlayout height.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        if (webViewContainer != null && appBarLayout != null)
        {
            ViewGroup.MarginLayoutParams cl = (ViewGroup.MarginLayoutParams)webViewContainer.getLayoutParams();
            cl.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);

            cl = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            // The web view's own margins are reset so that only the container margin applies.
            cl.setMargins(0, 0, 0, 0);
            webViewContainer.requestLayout();
        }
    }

    @Override
    protected void onResume()
    {
        // Clears the custom-tabs-opened flag when returning to this screen.
        if (DeviceUtil.getCustomTabsOpened())
        {
            DeviceUtil.setCustomtabsOpened(false);
        }
        super.onResume();
    }

    /**
     * goBack does not pass through loadInWebView, so the guard is reset here directly; without
     * history, it falls into the previous-step chain.
     */
    protected void goBackOrPreviousStep()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
            backActionGuard.set(false);
        } else
        {
            goToPreviousStep();
        }
    }

    /**
     * Downloads are ignored for null or unparsable URLs, for the customer-service mode and for
     * hosts other than pageUrl's host. An allowed download asks the user before handing a request
     * to DownloadManager.
     */
    protected DownloadListener createDownloadListener()
    {
        return new DownloadListener()
        {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                if (url == null)
                {
                    return;
                }

                Uri uri = Uri.parse(url);
                if (uri == null)
                {
                    return;
                }

                // Compared without regard to case against the customer-service feature string in
                // the mode parameter.
                if (DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString().equalsIgnoreCase(uri.getQueryParameter("mode")))
                {
                    return;
                }

                String host = uri.getHost();

                //Only allow downloads from the same domain as the webview.
                if (!StringUtils2.isNullOrEmpty((host)) && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost()))
                {
                    // Set before the prompt is shown and cleared only in the dismiss listener, so
                    // errors reported while the dialog is open are only logged.
                    downloadInProgress = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(JavaScriptWebViewActivity.this);
                    final FileDownloadArgs args = new FileDownloadArgs(uri, userAgent, contentDisposition, mimeType, contentLength);
                    // The organization context is captured when the prompt is built and used when
                    // the user accepts.
                    final OrganizationContext organizationContext = ContextProvider.get().getContext();
                    builder.setMessage(getString(R.string.wp_webview_download_prompt))
                            .setPositiveButton(getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    DownloadManager.Request request = args.getDownloadRequest(JavaScriptWebViewActivity.this, organizationContext);
                                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    dm.enqueue(request);

                                    //Display a toast letting the user know we are downloading the file.
                                    Toast.makeText(JavaScriptWebViewActivity.this, getString(R.string.wp_webview_downloading_toast), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getString(R.string.wp_generic_no), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    onDownloadDeclined();
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            downloadInProgress = false;
                        }
                    });
                    builder.show();
                }
            }
        };
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Page titles may contain HTML, which is removed before the base class displays them.
        super.setTitle(StringUtils.removeHtml(title.toString()));
    }

    protected String getCancelWorkflowScript()
    {
        return cancelWorkflowClickScript;
    }

    protected String getCancelWorkflowCountScript()
    {
        return cancelWorkflowCountScript;
    }

    /**
     * Active proxy index of the user; canUseDirectUrl compares it with the session proxy index.
     */
    protected int getOrganizationType()
    {
        return WPUser.getActiveProxyIndex();
    }

    /**
     * False when no application component is registered; otherwise that component decides.
     */
    protected boolean isPrintingSupported()
    {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null)
        {
            return false;
        }

        return applicationComponentAPI.isPrintingSupported();
    }

    protected String getContinueLaterCountScript()
    {
        return continueLaterCountScript;
    }

    @Override
    protected void loadPage()
    {
        // super.loadPage() is not called here. onSessionReady calls it once the session queue completes.
        loadingContainer = findViewById(R.id.Loading_Container);
        addSessionReadyListener();
    }

    /**
     * True when any status parameter equals ErrorDuringLogin, ignoring case. Example:
     * ?status=ok&status=errorduringlogin gives true.
     */
    private boolean hasLoginError(Uri url) {
        List<String> statuses = url.getQueryParameters("status");
        if (statuses != null) {
            for (String status : statuses) {
                if (!StringUtils.isNullOrWhiteSpace(status)) {
                    if ("ErrorDuringLogin".equalsIgnoreCase(status)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        if (intent.hasExtra("queryparameters")) {
            List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null && !parameters.isEmpty()) {
                for (Parameter parameter : parameters) {
                    if ("h2g_org_id".equalsIgnoreCase(parameter.getName())) {
                        organizationInfo = new OrganizationInfo(parameter.getValue(), "", true);
                        break;
                    }
                }
            }
        }
        // A workflow started by makeIntent signs in to its web mode.
        String webMode = intent.getStringExtra(EXTRA_WEB_MODE);
        if (webMode != null) {
            startWebLogin(webMode, intent.getParcelableArrayListExtra("queryparameters"), false);
        }
    }

    /**
     * Add a host to the list of allowed redirection hosts
     */
    protected boolean addAllowedHost(String host) {
        if (StringUtils.isNullOrWhiteSpace(host)) {
            return false;
        }
        if (allowedHosts == null)
        {
            allowedHosts = new ArrayList<>();
        }
        allowedHosts.add(host.toLowerCase(Locale.US));
        return true;
    }

    protected void onWorkflowComplete(Uri url)
    {
        // Clears pageLoaded, so the next back, continue-later or logout finishes at once.
        pageLoaded = false;
    }

    private boolean isLoginRedirect(Uri url) {
        if (pageUrl != null) {
            Uri uri = Uri.parse(pageUrl);
            // The login-page and default.asp checks apply only when the host equals pageUrl's
            // host, ignoring case.
            if (uri != null && uri.getHost().equalsIgnoreCase(url.getHost())) {
                if (isLoginUrl(url)) {
                    return true;
                }
                if (isDefaultAspUrl(url)) {
                    return true;
                }
            }
        }
        // A status=ErrorDuringLogin parameter counts as a login redirect on any host. The
        // login-page and default.asp checks apply only on the host of pageUrl.
        if (hasLoginError(url)) {
            return true;
        }
        return false;
    }

    /**
     * Only http and https URLs are checked. A login redirect is always consumed: it either retries
     * through the login token when a direct URL was pending or ends with an error toast.
     */
    protected boolean handleLoginRedirect(String urlString) {
        Uri url = Uri.parse(urlString);
        if (url != null) {
            String scheme = url.getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                if (isLoginRedirect(url)) {
                    if (awaitingRedirect) {
                        awaitingRedirect = false;
                        loadLoginToken();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the activity result only; it does not call finish.
     */
    protected void finishWithResult(boolean result)
    {
        setActivityResult(result, null);
    }

    @Override
    public void onPageTitleChanged(final String title)
    {
        // Title changes come from the bridge off the UI thread, so they are posted before setTitle
        // runs.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setTitle(title);
            }
        });
    }

    @Override
    protected void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Each page start restarts a 20000 ms timer that calls super.onPageCannotBeShown() on the UI thread. onPageFinished()
        // cancels it when a page finishes. No timer is set once logout has been seen.
        if (!logoutComplete)
        {
            if (loadTimeoutTimer != null)
            {
                loadTimeoutTimer.cancel();
            }
            loadTimeoutTimer = new Timer();
            loadTimeoutTimer.schedule(new TimerTask()
                                      {
                                          @Override
                                          public void run()
                                          {
                                              runOnUiThread(new Runnable()
                                              {
                                                  @Override
                                                  public void run()
                                                  {
                                                      JavaScriptWebViewActivity.super.onPageCannotBeShown();
                                                  }
                                              });
                                          }
                                      },
                    20000);
        }
    }

    /**
     * Below 100 percent, the first callback disables clicks and schedules a 1 s timer that dims
     * the page and shows the loader. At 100 the timer is cancelled and the page is restored.
     * Example: progress 10 at 0 s and 100 at 0.4 s shows no loader.
     */
    @Override
    protected void onProgressChanged(WebView view, int newProgress)
    {
        if (newProgress == 100)
        {
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }

            if (loadingContainer.getVisibility() == View.VISIBLE)
            {
                loadingContainer.setVisibility(View.GONE);
                setWebViewAlpha(true);
            }

            view.setClickable(true);
        }
        else
        {
            if (progressTimer == null)
            {
                view.setClickable(false);
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               runOnUiThread(new Runnable()
                                               {
                                                   @Override
                                                   public void run()
                                                   {
                                                       setWebViewAlpha(false);
                                                       loadingContainer.setVisibility(View.VISIBLE);
                                                   }
                                               });
                                           }
                                       },
                        1000);
            }
        }
    }

    /**
     * Errors while the download prompt is open only log; a failed host lookup is reported as an
     * unreachable server, and any other error logs out.
     */
    @Override
    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Errors reported while a download is in progress are only logged.
        if (downloadInProgress)
        {
            Log.d("JavaScriptWebView", "ReceivedError called while downloading:" + description);
            return;
        }

        // Only a failed host lookup takes the PhonebookError path. Every other error code goes to
        // onPageCannotBeShown(), which shows a toast and logs out.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
        {
            onServerUnreachable(true, new PhonebookError(), false);
        }
        else
        {
            onPageCannotBeShown();
        }
    }

    @Override
    protected void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        // Each reported HTTP error response is handled as a page that cannot be shown, which shows
        // a toast and logs out.
        onPageCannotBeShown();
    }

    protected void setActivityResult(boolean showing, Intent intent)
    {
        workflowSucceeded = showing;
        // workflowSucceeded records the flag, and the result is RESULT_OK for true or RESULT_CANCELED for false.
        int code = showing ? RESULT_OK : RESULT_CANCELED;
        // A null intent sets only the result code, without data.
        if (intent == null)
        {
            setResult(code);
        }
        else
        {
            setResult(code, intent);
        }
    }

    protected void startWebLogin(String url, List<Parameter> parameters, boolean ssoPost) {
        startWebLoginForType(url, parameters, ssoPost, getOrganizationType());
    }

    /**
     * A known organization ID forces skipSession to true, so canUseDirectUrl fails and that
     * organization is always reached through a login token.
     */
    protected void startWebLoginForType(String url, List<Parameter> parameters, boolean ssoPost, int organizationType) {
        if (organizationInfo != null && !StringUtils2.isNullOrEmpty(organizationInfo.getOrganizationID())) {
            requestWebLoginUrl(url, parameters, ssoPost, organizationType, true, organizationInfo.getOrganizationID());
        } else {
            requestWebLoginUrl(url, parameters, ssoPost, organizationType, false, "");
        }
    }

    /**
     * Passes skipSession and the organization ID through unchanged, using the active organization
     * type.
     */
    protected void startWebLoginWithOrgId(String url, List<Parameter> parameters, boolean ssoPost, boolean skipSession, String orgId) {
        requestWebLoginUrl(url, parameters, ssoPost, getOrganizationType(), skipSession, orgId);
    }

    /**
     * Nothing happens until the session queue completes. Then the request is saved and either the
     * login-token path runs, or the session service is asked for a direct URL, which falls back to
     * the token when it is blank, fails or cannot be created.
     */
    protected void requestWebLoginUrl(final String url, final List<Parameter> parameters, final boolean ssoPost, final int type, final boolean skipSession, final String orgId) {
        pendingLoginRequest = null;
        loginRequestListener = success -> {
            pendingLoginRequest = new PendingLoginRequest(url, parameters, ssoPost, type, skipSession, orgId);
            // Computed before the branch below, because logoutAndFinish and onDestroy read it even
            // when the token path is taken.
            directUrlSupported = !skipSession
                    && WebSessionManager.isDirectUrlSupported(WPUser.getUserContext());

            if (!success || !canUseDirectUrl(skipSession) || !directUrlSupported) {
                loadLoginToken();
            } else {
                UserContext user = ContextProvider.get().getContext(WebServer.current, WPUser.getCurrentUser());
                PatientContext patient = ContextProvider.get().getContext(
                        WebServer.current, WPUser.getCurrentUser(), WPUser.getCurrentUserOrNew().getPatientAt(type));

                // Converts the parameters to the session service's own Parameter type; a null list
                // is passed on as null.
                ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> queryParameters = null;
                if (parameters != null)
                {
                    queryParameters = new ArrayList<>();
                    for (Parameter param : parameters) {
                        queryParameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(param.getName(),
                                param.getValue()));
                    }
                }

                IWebService<GetMyChartUrlResponse> service = WebSessionWebServiceAPI.requestMyChartUrl(
                        new MyChartWebArgs(user, patient, url, queryParameters));

                if (service != null) {
                    // Printing is turned on only when the application supports it; otherwise the
                    // current setting is kept.
                    service.setCompleteListener((OnWebServiceCompleteListener<GetMyChartUrlResponse>) response -> {
                        if (isPrintingSupported()) {
                            setPrintingSupported(true);
                        }

                        if (StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                            loadLoginToken();
                        } else {
                            // Marks the direct URL as pending, so a later redirect to a login page
                            // falls back to the login token instead of ending with an error.
                            awaitingRedirect = true;
                            onLoginUrlReceived(response.getRedirectURL(), response.getAllowedHosts(), false, "", null);
                        }
                    }).setErrorListener(error -> loadLoginToken()).run();

                } else {
                    loadLoginToken();
                }
            }
        };
        WebSessionManager.addWebSessionQueueCompleteListener(loginRequestListener);
    }

    /**
     * Merges the supplied hosts and the login URL's host into allowedHosts, so allowed hosts build
     * up across calls. It stores pageUrl, sets the mobile-optimized cookie for the URI and queues
     * onSessionReady to load the page.
     */
    protected void onLoginUrlReceived(String url, List<String> allowedHosts, boolean ssoPost, String postData, OrganizationInfo orgInfo) {
        if (orgInfo != null) {
            organizationInfo = orgInfo;
        }

        if (allowedHosts != null) {
            for (String host : allowedHosts) {
                addAllowedHost(host);
            }
        }

        pageUrl = url;
        Uri uri = Uri.parse(url);
        addAllowedHost(uri.getHost());

        // ssoPostData is set only for SSO posts, so a plain login URL leaves any earlier value in place.
        if (ssoPost) {
            ssoPostData = postData;
        }

        WebUtil.setMobileOptimizedCookie(uri);

        // An invalid login URL ends through onPageCannotBeShown() instead of waiting for the session.
        if (URLUtil.isValidUrl(pageUrl)) {
            // This can run after loadPage() has already added a session listener, so onSessionReady may
            // run again. It then rebuilds the bridge and rebinds the views.
            addSessionReadyListener();
        } else {
            onPageCannotBeShown();
        }
    }

    /**
     * The login-redirect check runs first and then the base class. Logout and workflow tracking
     * happen only for navigations that neither of them handled.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = handleLoginRedirect(url);
        if (!handled) {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        if (!handled) {
            if (logoutComplete) {
                finish();
            } else {
                // logoutComplete is set when navigation to the logout URL starts. onPageFinished() then hides
                // the page and finishes when that page finishes loading.
                logoutComplete = isLogoutUrl(url);
                handleMoWorkflowParam(url);
            }
        }
        return handled;

    }

    /**
     * Immutable snapshot of a login request's arguments, held between the session-queue callback
     * and loadLoginToken.
     */
    private class PendingLoginRequest {
        private final String url;
        private final List<Parameter> parameters;
        private final boolean ssoPost;
        private final int loginType;
        private final boolean skipSession;
        private final String organizationId;

        public PendingLoginRequest(String url, List<Parameter> parameters, boolean ssoPost, int loginType, boolean skipSession, String orgId) {
            this.url = url;
            this.parameters = parameters;
            this.ssoPost = ssoPost;
            this.loginType = loginType;
            this.skipSession = skipSession;
            organizationId = orgId;
        }

        public boolean isSsoPost() {
            return ssoPost;
        }

        public String getUrl() {
            return url;
        }

        public String getOrganizationId() {
            return organizationId;
        }

        public List<Parameter> getParameters() {
            return parameters;
        }

        public int getLoginType() {
            return loginType;
        }

        public boolean isSkipSession() {
            return skipSession;
        }
    }

    /**
     * This method should only be overridden if the view does not plan to support the download listener.  The default
     * behavior is for it to be true.
     */
    protected boolean shouldUseDownloadListener()
    {
        return true;
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }
}
