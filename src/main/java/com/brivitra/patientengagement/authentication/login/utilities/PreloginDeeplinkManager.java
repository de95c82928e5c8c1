/*
 * Dispatches links opened before login. A link outside the app's own scheme opens with
 * ACTION_VIEW. For the app's scheme, the host names the feature and is compared ignoring case.
 * Organization selection and token login both open the login screen, while the pre-login page,
 * internal SAML and external SAML or OIDC need an organization. handleDeeplink reports whether it
 * started something, and every start goes through startActivity.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity;
import com.brivitra.patientengagement.authentication.login.models.LoginTheme;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;

import epic.mychart.android.library.general.DeepLinkDestination;
import epic.mychart.android.library.general.DeepLinkManager;

/**
 * Runs the deep links of the screens before login: selecting an organization, logging in with a
 * token, the organization's login methods (SAML, OIDC) and its pre-login pages.
 */
public final class PreloginDeeplinkManager {
    public static final String EpicHttpPrefix = "epichttp://";
    public static final String OrgIdParameter = "orgid";

    private PreloginDeeplinkManager() {
    }

    public static void handleDeeplink(Context context, @Nullable OrganizationLogin org, DeepLinkDestination destination) {
        // The boolean result is dropped here.
        handleDeeplink(context, org, destination.getUrl());
    }

    /**
     * @return whether the link was run
     */
    public static boolean handleDeeplink(@Nullable Context context, @Nullable OrganizationLogin org, @Nullable String link) {
        // Nothing happens without a context or a link.
        if (context == null || link == null) {
            return false;
        }
        Uri uri = Uri.parse(link);
        // A link without a host gets an empty feature, which matches no feature below.
        String feature = uri.getHost() != null ? uri.getHost() : "";
        // The scheme check ignores case. Any other scheme, such as https, is handed to the system
        // and counts as run even without an organization.
        if (!"epichttp".equalsIgnoreCase(uri.getScheme())) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        if (feature.equalsIgnoreCase(DeepLinkFeatureIdentifier.ORG_SELECT.getFeatureString())) {
            // The login screen takes the organization from the cache, whether it opens now or is already open.
            DeepLinkManager.setOrgIdCachePreLogin(queryParameter(uri, OrgIdParameter));
            startLogin(context);
            return true;
        }
        if (feature.equalsIgnoreCase(DeepLinkFeatureIdentifier.TOKEN_LOGIN.getFeatureString())) {
            // The whole link is stored with the jump manager before the login screen opens.
            MyChartOrgToOrgJumpManager.setLaunchUri(uri);
            startLogin(context);
            return true;
        }
        // Every feature below needs an organization.
        if (org == null) {
            return false;
        }
        // The organization's login theme supplies the web page's theme and the SAML screen's
        // status-bar color.
        IPETheme theme = org.getLoginTheme(context);
        // The page address comes from the url parameter, and a theme that is not a LoginTheme is
        // wrapped in one.
        if (feature.equalsIgnoreCase("preloginpage")) {
            startActivity(context, PreloginInternalWebViewActivity.getWebViewIntent(context, queryParameter(uri, "url"), null,
                    false, org.getOrgId(), theme instanceof LoginTheme ? (LoginTheme) theme : new LoginTheme(context, theme)));
            return true;
        }
        if (SAMLLoginActivity.isUriForInternalSaml(uri)) {
            startActivity(context, SAMLLoginActivity.getSamlIntent(context, queryParameter(uri, "samlurl"), (IPEOrganization) org.getPhonebookEntry(),
                    theme.getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)));
            return true;
        }
        // External SAML reads samlurl and anything else reads oidcurl; a link with neither
        // parameter returns false.
        String external = SAMLLoginActivity.isUriForExternalSaml(link) ? queryParameter(uri, "samlurl") : queryParameter(uri, "oidcurl");
        if (external != null) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(external)));
            return true;
        }
        return false;
    }

    @Nullable
    private static String queryParameter(Uri uri, String name) {
        // Parameter names match ignoring case and the first match wins: a link with ?OrgId=5
        // answers a lookup of orgid with 5.
        for (String key : uri.getQueryParameterNames()) {
            if (key.equalsIgnoreCase(name)) {
                return uri.getQueryParameter(key);
            }
        }
        return null;
    }

    private static void startLogin(Context context) {
        // CLEAR_TOP with SINGLE_TOP reuses a running login screen and closes the activities above
        // it, instead of opening a second copy.
        startActivity(context, new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static void startActivity(Context context, Intent intent) {
        // A context that is not an activity can start an activity only with NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
