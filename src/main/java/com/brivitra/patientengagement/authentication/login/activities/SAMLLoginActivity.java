package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.SamlError;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.permissions.WebkitPermissionRequestHandler;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity that shows a SAML login page in a WebView and handles the redirects of the login workflow.
 * When the login page hands back a token, the username and token are sent through a local broadcast with {@link #ACTION_SAML_LOGIN}.
 * Use {@link #getSamlIntent(Context, String, IPEOrganization, int)} to create the Intent that launches this activity.
 */
public class SAMLLoginActivity extends PreloginActivity {

    /**
     * Extra parameter which wraps the organization identifier found in {@link SAMLLoginActivity#getOrgId()}
     * This parameter is sent with the {@link #ACTION_SAML_LOGIN} broadcast
     */
    public static final String EXTRA_SAML_LOGIN_ORG_ID = "SAMLLoginActivity#EXTRA_SAML_LOGIN_ORG_ID";

    /**
     * Extra parameter which wraps the username required for logging in
     * This parameter is sent with the {@link #ACTION_SAML_LOGIN} broadcast
     */
    public static final String EXTRA_SAML_LOGIN_USERNAME = "SAMLLoginActivity#EXTRA_SAML_LOGIN_USERNAME";

    /**
     * Extra parameter which wraps the access token required for logging in
     * This parameter is sent with the {@link #ACTION_SAML_LOGIN} broadcast
     */
    public static final String EXTRA_SAML_LOGIN_TOKEN = "SAMLLoginActivity#EXTRA_SAML_LOGIN_TOKEN";


    /**
     * Broadcast action to use for processing SAML login on the calling activity.
     */
    public static final String ACTION_SAML_LOGIN = "com.brivitra.patientengagement.authentication.broadcast.SAMLLoginActivity#ACTION_SAML_LOGIN";

    private static final String SAML_URL_KEY = "SAML_URL_KEY";
    private static final String IDP_KEY = "idp";
    private static final String STATUS_BAR_KEY = "STATUS_BAR_KEY";
    private static final String ORG_KEY = "ORG_KEY";

    private View _loadingView;
    private WebView _webView;
    private IPEOrganization _samlServer;

    /**
     * Scheme + host + path of each web page loaded during the workflow. It is emptied each time
     * their cookies are cleared.
     */
    private final List<String> _domainsToClearForSaml = new ArrayList<>(1);


    private WebkitPermissionRequestHandler webkitPermissionInstance;
    private ActivityResultLauncher<String[]> resultLauncher;

    /**
     * WebViewClient that watches the pages loaded during the SAML workflow to catch the login, logout and error callbacks.
     */
    private final WebViewClient _webViewClient = new CoreWebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading view after every page, including redirects within the workflow.
            _loadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String original) {
            // Lowercasing makes the path and scheme checks below case-insensitive. Query values
            // such as the token, username and error text can be case-sensitive, so they are always
            // read from `original`, never from `url`.
            String url = original.toLowerCase(Locale.US);
            Uri uri = Uri.parse(url);

            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            String host = uri.getHost();

            if (scheme == null || (host == null && (scheme.equals("http") || scheme.equals("https")))) {
                return false;
            }

            IPEOrganization ipeServer = getSamlServer();
            if (ipeServer == null) {
                //getSamlServer reads the organization from the intent; without it the workflow cannot go on
                String message = getResources().getString(com.brivitra.patientengagement.authentication.R.string.wp_login_saml_error_default);
                showMessageAndExit(message);
                return true;
            }

            String currentScheme = scheme + "://" + host;

            // Only domains recorded by launchUrl count here. The key is scheme + "://" + host, the
            // same form that launchUrl records.
            if (SamlSessionManager.domainDidTryLogin(currentScheme) && url.contains("/bye.asp")) {
                // Removed first, so a later "/bye.asp" load on this domain is not handled as a
                // logout again.
                SamlSessionManager.removeDomainTriedLogin(currentScheme);

                String message = getResources().getString(com.brivitra.patientengagement.authentication.R.string.wp_saml_logout_popup_message);
                showMessageAndExit(message);
                // Clearing the IdP name makes shouldHideSamlLoginMethod show the login method
                // again and hide the logout method.
                SamlSessionManager.setIdpNameForSAMLSession(null);
                return true;
            }

            if (url.contains("/authentication/saml/showmobileloginpage")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                // Parses `original`, not the lowercased `url`, so the token and username keep
                // their case.
                sanitizer.parseUrl(original);
                String authenticationToken = sanitizer.getValue("token");
                String userName = sanitizer.getValue("username");
                boolean returnValue = false;
                if (!StringUtils.isNullOrWhiteSpace(authenticationToken)) {
                    String skipCache = sanitizer.getValue("skipCache");
                    if (!StringUtils.isNullOrWhiteSpace(skipCache) && "1".equals(skipCache)) {
                        SamlSessionManager.setLogoutDomainAndSkipCache(url.substring(0, url.indexOf("/authentication/saml/showmobileloginpage")));
                        SamlSessionManager.storeCookiesForDomainsToPersistentStorage(SAMLLoginActivity.this, _domainsToClearForSaml, ipeServer);
                    } else {
                        SamlSessionManager.cacheSamlCookies(SAMLLoginActivity.this, _domainsToClearForSaml,
                                currentScheme, url.substring(0, url.indexOf("/authentication/saml/showmobileloginpage")), ipeServer);
                    }
                    performLogin(userName, authenticationToken);
                    returnValue = true;
                }

                // Runs whether or not a token came back, so the cookies of every tracked page are
                // dropped once the login page is reached. This happens only after they were stored
                // or cached above.
                for (String domain : _domainsToClearForSaml) {
                    IMyChartRefComponentAPI mychartRefApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef,IMyChartRefComponentAPI.class);
                    if (mychartRefApi != null){
                        mychartRefApi.clearCookiesInDomain(domain, true);
                    }
                }
                _domainsToClearForSaml.clear();

                // False when there was no token, which lets the WebView load the login page
                // itself.
                return returnValue;
            }

            // web urls are loaded in the WebView unless they carry a SAML error
            if (url.startsWith("http://") || url.startsWith("https://")) {
                String error = getMessageForSamlError(original, url);
                if (StringUtils.isNullOrWhiteSpace(error)) {
                    _domainsToClearForSaml.add(currentScheme + uri.getPath()); // this allows us to track cookies that the server sends to us and clear them once we are logged in
                    return false;
                }

                // The page reported an error for the SAML workflow
                Uri originalUri = Uri.parse(original);
                // Read from `original`, because the samlLoggedIn value is the IdP name stored for
                // the session and must keep its case.
                String samlLoggedIn = originalUri.getQueryParameter("samlLoggedIn");

                if (!StringUtils.isNullOrWhiteSpace(samlLoggedIn)) {
                    String samlToken = originalUri.getQueryParameter("samlToken");
                    // Defaults to scheme and host. When the error page path is present, it narrows
                    // to the URL prefix before that path.
                    String samlCookieDomainWithSkipCaching = currentScheme;
                    if (url.contains("/authentication/saml/showmobileerrorpage")) {
                        samlCookieDomainWithSkipCaching = url.substring(0, url.indexOf("/authentication/saml/showmobileerrorpage"));
                    }

                    // With a token, the cookies go to persistent storage and the token is kept for
                    // later launches. Without one, they are only cached.
                    if (!StringUtils.isNullOrWhiteSpace(samlToken)) {
                        SamlSessionManager.setLogoutDomainAndSkipCache(samlCookieDomainWithSkipCaching);
                        SamlSessionManager.setSamlToken(samlToken);
                        SamlSessionManager.storeCookiesForDomainsToPersistentStorage(SAMLLoginActivity.this, _domainsToClearForSaml, ipeServer);
                    } else {
                        SamlSessionManager.cacheSamlCookies(SAMLLoginActivity.this, _domainsToClearForSaml,
                                currentScheme, samlCookieDomainWithSkipCaching, ipeServer);
                    }
                }

                // Must come after the cookies are stored or cached, because it clears the cookies
                // of the tracked domains and empties the list.
                exitSamlWorkflow(view, samlLoggedIn);

                showMessageAndExit(error);
                return true;
            }

            // Non-web schemes are handed to another app and never loaded in the WebView.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(original));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                // No app can open the link. The method still returns true, so the WebView does not
                // try to load it.
                Toast.makeText(getBaseContext(), com.brivitra.patientengagement.core.R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    };

    private void clearAndInjectSamlLoginCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the app's WebView, not only those of this organization, before
        // the stored ones are injected.
        cookieManager.removeAllCookies(null);
        CookieManager.getInstance().flush();

        Set<String> cookies = SamlSessionManager.getStoredCookiesForSAML(this, getOrgId());

        IPEOrganization ipeServer = getSamlServer();

        // Injects only when cookies were stored for this org id and the organization is known. All
        // cookies are set on the single domain the organization names.
        if (cookies.size() > 0 && ipeServer != null) {
            CookieManager cookieMgr = CookieManager.getInstance();
            cookieMgr.setAcceptCookie(true);

            String domain = ipeServer.getSamlLoginDomainToUseForCookiesToPersist();
            for (String cookie : cookies) {
                cookieMgr.setCookie(domain, cookie);
            }
            cookieMgr.flush();
        }
    }

    /**
     * Clears the cookies of the tracked domains and returns the webview to its first page
     * @param webView webview to reset
     * @param samlLoggedIn the IdP name to store for the SAML session, if any
     */
    private void exitSamlWorkflow(WebView webView, String samlLoggedIn) {

        for (String domain : _domainsToClearForSaml) {
            IMyChartRefComponentAPI mychartRefApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef,IMyChartRefComponentAPI.class);
            if (mychartRefApi != null){
                mychartRefApi.clearCookiesInDomain(domain, true);
            }
        }
        _domainsToClearForSaml.clear();

        //Go back to the first entry of the history
        int offset = -webView.copyBackForwardList().getCurrentIndex();
        webView.goBackOrForward(offset);

        // The IdP name is recorded only when the error page reported a logged-in IdP.
        if (!StringUtils.isNullOrWhiteSpace(samlLoggedIn)) {
            SamlSessionManager.setIdpNameForSAMLSession(samlLoggedIn);
        }
    }

    /**
     * The error key depends on the page. A null result makes getMessageForSamlError return "",
     * which the caller treats as no error.
     */
    private String getKeyForSamlError(String url) {
        if (url.contains("/default.asp")) {
            return "msg";
        } else if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            return "message";
        }

        return null;
    }

    private String getMessageForSamlError(String original, String url) {
        String key = getKeyForSamlError(url);

        if (!StringUtils.isNullOrWhiteSpace(key)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            // Registers the message key with the space-legal sanitizer so its value keeps spaces.
            sanitizer.registerParameter(key, UrlQuerySanitizer.getSpaceLegal());
            sanitizer.parseUrl(original);

            String errorStatus = sanitizer.getValue("status");

            // Without a status, the raw message text is shown. With a status, the message comes
            // from SamlError.
            if (StringUtils.isNullOrWhiteSpace(errorStatus)) {
                return sanitizer.getValue(key);
            }

            SamlError error;
            try {
                // valueOf needs an exact, case-sensitive constant name. Any name it does not know,
                // and any failure, falls back to UNKNOWN_ERROR.
                error = SamlError.valueOf(errorStatus);
            } catch (Exception e) {
                error = SamlError.UNKNOWN_ERROR;
            }

            return error.getErrorMessageWithCode(this, Uri.parse(original).getQueryParameter("samlLoggedIn"));
        }

        return "";
    }

    private static String getOidcUrlFromUri(@NonNull Uri uri) {
        String oidcUrl = null;
        Set<String> queryParamKeys = uri.getQueryParameterNames();
        // Matches the parameter name in any case. If several keys match, the last one wins.
        for (String key : queryParamKeys) {
            if (key.equalsIgnoreCase("oidcurl")) {
                oidcUrl = uri.getQueryParameter(key);
            }
        }
        return oidcUrl;
    }

    /**
     * Returns "" when no organization was passed in the intent.
     */
    private String getOrgId() {
        if (getSamlServer() != null) {
            return getSamlServer().getIdentifier();
        }

        return "";
    }

    /**
     * Returns an intent to launch SAMLLoginActivity with the necessary extras
     * @param context the context from which we will launch the activity
     * @param loginUrl the URL to launch with the webview
     * @param ipeServer the organization to log in to
     * @param statusBarColor the statusBarColor to apply
     * @return Intent for launching SAMLLoginActivity
     */
    public static Intent getSamlIntent(Context context, String loginUrl, IPEOrganization ipeServer, @ColorInt int statusBarColor) {
        Intent intent = new Intent(context, SAMLLoginActivity.class);
        intent.putExtra(SAML_URL_KEY, loginUrl);
        intent.putExtra(STATUS_BAR_KEY, statusBarColor);

        // The organization is attached only when it is Parcelable. Otherwise getSamlServer returns
        // null, and the first intercepted load shows the default error and exits.
        if (ipeServer instanceof Parcelable) {
            intent.putExtra(ORG_KEY, (Parcelable)ipeServer);
        }

        return intent;
    }

    /**
     * The organization is read from the intent once and then cached.
     */
    private IPEOrganization getSamlServer() {
        if (_samlServer != null) {
            return _samlServer;
        }

        if (!getIntent().hasExtra(ORG_KEY)) {
            return null;
        }

        Parcelable parcelable = getIntent().getParcelableExtra(ORG_KEY);
        if (!(parcelable instanceof IPEOrganization)) {
            return null;
        }

        _samlServer = (IPEOrganization)parcelable;
        return _samlServer;
    }

    private static String getSamlUrlFromUri(@NonNull Uri uri) {
        String samlUrl = null;
        Set<String> queryParamKeys = uri.getQueryParameterNames();
        for (String key : queryParamKeys) {
            if (key.equalsIgnoreCase("samlurl")) {
                samlUrl = uri.getQueryParameter(key);
            }
        }
        return samlUrl;
    }

    /**
     * Static method to determine whether the LoginMethod is a SAML method
     * @param loginMethod A {@link com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod} to check
     * @return boolean indicating whether the LoginMethod is a SAML method
     */
    public static boolean isSamlLoginMethod(LoginMethod loginMethod) {
        return isUriForInternalSamlLogin(loginMethod.getUri()) || isUriForExternalSaml(loginMethod.getUri());
    }

    /**
     * True only when a stored IdP name equals the "idp" query parameter of the URL, ignoring case.
     * With no stored name, it is always false.
     */
    private static boolean isSamlLoginUrlAlreadyLoggedIn(String loginUrl) {
        String idpName = SamlSessionManager.getIdpNameForSAMLSession();

        if (StringUtils.isNullOrWhiteSpace(idpName)) {
            return false;
        }

        Uri loginUri = Uri.parse(loginUrl);

        Set<String> queryParamKeys = loginUri.getQueryParameterNames();
        for (String key : queryParamKeys) {
            if (IDP_KEY.equalsIgnoreCase(key)) {
                String loginIdp = loginUri.getQueryParameter(key);

                if (idpName.equalsIgnoreCase(loginIdp)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns whether or not a uri is for an external SAML login method
     * @param uri - A uri used for filtering external Uris
     * @return boolean indicating whether the uri is for an external SAML log in
     */
    public static boolean isUriForExternalSaml(String uri) {
        if (StringUtils.isNullOrWhiteSpace(uri)) {
            return false;
        }
        Uri parsedUri = Uri.parse(uri);
        return StringUtils.isEqualIgnoreCase(parsedUri.getHost(), "samlexternal");
    }

    /**
     * Returns whether or not a Uri is for an internal SSO method
     * @param uri - A Uri used for filtering internal Uris
     * @return boolean indicating whether the uri is for an internal SAML method
     */
    public static boolean isUriForInternalSaml(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        return StringUtils.isEqualIgnoreCase(uri.getHost(), "saml");
    }

    /**
     * Returns whether or not a Uri is for an internal SAML login method
     * @param loginUrl - A Uri used for filtering internal SAML log in Uris
     * @return boolean indicating whether the uri is for an internal SAML log in
     */
    private static boolean isUriForInternalSamlLogin(String loginUrl) {
        Uri samlUri = Uri.parse(loginUrl);

        if (!isUriForInternalSaml(samlUri)) {
            return false;
        }

        String samlUrl = getSamlUrlFromUri(samlUri);
        if (StringUtils.isNullOrWhiteSpace(samlUrl)) {
            return false;
        }
        samlUrl = samlUrl.toLowerCase();

        // A plain substring check on the lowercased samlurl parameter.
        return samlUrl.contains("/authentication/saml/login");
    }

    private static boolean isUriForOidc(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        return StringUtils.isEqualIgnoreCase(uri.getHost(), "oidcexternal");
    }

    public static boolean isUriForOidcLogin(String loginUrl) {
        Uri oidcUri = Uri.parse(loginUrl);

        if (!isUriForOidc(oidcUri)) {
            return false;
        }

        String oidcUrl = getOidcUrlFromUri(oidcUri);
        if (StringUtils.isNullOrWhiteSpace(oidcUrl)) {
            return false;
        }
        oidcUrl = oidcUrl.toLowerCase();

        return oidcUrl.contains("/openid");
    }

    /**
     * Static method to determine whether this Uri is for an internal SAML log out
     * @param logoutUrl - A String containing a url to check
     * @return boolean to indicate whether or not this Uri is for an internal SAML log out
     */
    public static boolean isUriForSamlLogout(String logoutUrl) {
        Uri samlLogoutUri = Uri.parse(logoutUrl);

        if (!isUriForInternalSaml(samlLogoutUri)) {
            return false;
        }

        String samlLogoutUrl = getSamlUrlFromUri(samlLogoutUri);
        if (StringUtils.isNullOrWhiteSpace(samlLogoutUrl)) {
            return false;
        }
        samlLogoutUrl = samlLogoutUrl.toLowerCase();

        return samlLogoutUrl.contains("/authentication/saml/logout") ||
                samlLogoutUrl.contains("/home/logout") ||
                samlLogoutUrl.contains("/logout.ashx");
    }

    private void launchUrl() {
        Intent intent = getIntent();

        String url = intent.getStringExtra(SAML_URL_KEY);

        String existingToken = SamlSessionManager.getSamlToken();

        // On a fresh login, the cookie jar is replaced and the domain is recorded for logout
        // detection. When this IdP is already logged in, the stored SAML token is appended to the
        // URL instead, if there is one.
        if (!isSamlLoginUrlAlreadyLoggedIn(url)) {
            Uri uri = Uri.parse(url);

            //Replace the current cookies with the ones stored for this organization before the login starts
            clearAndInjectSamlLoginCookies();
            SamlSessionManager.addDomainTriedLogin(uri.getScheme() + "://" + uri.getHost());

        } else if (!StringUtils.isNullOrWhiteSpace(existingToken)) {
            url = WebUtil.addQueryParamToUrl(url, "samlToken", existingToken);
        }

        _loadingView.setVisibility(View.VISIBLE);
        _webView.loadUrl(url);
    }

    private void performLogin(String username, String authToken) {
        // A missing username is broadcast as "".
        if (username == null) {
            username = "";
        }

        Intent localIntent = new Intent(ACTION_SAML_LOGIN);
        localIntent.putExtra(EXTRA_SAML_LOGIN_ORG_ID, getOrgId());
        localIntent.putExtra(EXTRA_SAML_LOGIN_USERNAME, username);
        localIntent.putExtra(EXTRA_SAML_LOGIN_TOKEN, authToken);
        BroadcastManager.sendLocalBroadcast(SAMLLoginActivity.this, localIntent);
        // The activity closes right after the broadcast, so the listener must already be
        // registered.
        finish();
    }

    private void setUpWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages are never served from the HTTP cache, so each step of the workflow reaches the
        // server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        _webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                // The handler is kept so the permission result registered in onCreate can be
                // passed back to it.
                webkitPermissionInstance = PermissionUtil.handleWebkitPermissionRequest(SAMLLoginActivity.this,request,resultLauncher);
            }
        });



        // The client is set before launchUrl so the redirects of the first load are watched.
        _webView.setWebViewClient(_webViewClient);
        launchUrl();

    }

    /**
     * Static method to determine whether a LoginMethod should be hidden
     * @param loginMethod - A {@link LoginMethod} to check
     * @return boolean whether a login method should be hidden or not
     */
    public static boolean shouldHideSamlLoginMethod(LoginMethod loginMethod) {
        // Hides the login method when its IdP is already logged in, and hides the logout method
        // when it is not. Both checks use the samlurl parameter of the method's URI.
        if (isUriForInternalSamlLogin(loginMethod.getUri()) && isSamlLoginUrlAlreadyLoggedIn(getSamlUrlFromUri(Uri.parse(loginMethod.getUri())))) {
            return true;
        } else if (isUriForSamlLogout(loginMethod.getUri()) && !isSamlLoginUrlAlreadyLoggedIn(getSamlUrlFromUri(Uri.parse(loginMethod.getUri())))) {
            return true;
        }
        return false;
    }

    private void showMessageAndExit(String errorMessage) {
        // The page is hidden behind the dialog. Pressing OK finishes the activity.
        _webView.setVisibility(View.GONE);

        AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment(getBaseContext(), null, null, errorMessage, false);
        alertDialogFragment.addOKButton(this, (dialog, which) -> finish());
        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the launcher must be registered before the activity
        // starts.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->{
            if (webkitPermissionInstance != null){
                webkitPermissionInstance.handleResult();
            }
        });

        setContentView(com.brivitra.patientengagement.authentication.R.layout.wp_saml_login_activity);
        _webView = findViewById(com.brivitra.patientengagement.authentication.R.id.wp_webview);
        _loadingView = findViewById(com.brivitra.patientengagement.authentication.R.id.wp_loading_view);


        // Must follow findViewById, because setUpWebView loads the URL and launchUrl shows the
        // loading view.
        setUpWebView();
                //Capturing the back press event
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history and closes the activity only from the first page.
                if (_webView.canGoBack()) {
                    _webView.goBack();
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
