package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of SAML logins: the SAML token and identity provider of the session, the domains a
 * login was tried on (to catch their logout page), and the cookies a login left, kept for the
 * next login to the organization (in memory, or on the device when the server asks not to cache).
 */
public final class SamlSessionManager {
    private static final String PREFERENCES = "SamlSessionManager.Cookies";

    @Nullable
    private static String _samlToken;
    @Nullable
    private static String _idpName;
    @Nullable
    private static String _logoutDomain;
    private static final Set<String> _domainsTriedLogin = new HashSet<>();
    private static final Map<String, Set<String>> _cachedCookies = new HashMap<>();

    private SamlSessionManager() {
    }

    @Nullable
    public static String getSamlToken() {
        return _samlToken;
    }

    public static void setSamlToken(@Nullable String token) {
        _samlToken = token;
    }

    @Nullable
    public static String getIdpNameForSAMLSession() {
        return _idpName;
    }

    public static void setIdpNameForSAMLSession(@Nullable String idpName) {
        _idpName = idpName;
    }

    public static void addDomainTriedLogin(String domain) {
        _domainsTriedLogin.add(domain.toLowerCase());
    }

    public static boolean domainDidTryLogin(String domain) {
        return _domainsTriedLogin.contains(domain.toLowerCase());
    }

    public static void removeDomainTriedLogin(String domain) {
        _domainsTriedLogin.remove(domain.toLowerCase());
    }

    /**
     * The web site whose logout also ends the identity provider's session; its cookies are not cached.
     */
    public static void setLogoutDomainAndSkipCache(String domain) {
        _logoutDomain = domain;
    }

    /**
     * A login was told not to end the identity provider's session at logout.
     */
    public static void clearExternalLogoutUrl() {
        _logoutDomain = null;
    }

    @Nullable
    public static String getExternalLogoutUrl() {
        return _logoutDomain;
    }

    private static Set<String> cookiesOf(List<String> domains) {
        Set<String> cookies = new HashSet<>();
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : domains) {
            String cookie = cookieManager.getCookie(domain);
            if (cookie == null) {
                continue;
            }
            for (String part : cookie.split(";")) {
                if (!part.trim().isEmpty()) {
                    cookies.add(part.trim());
                }
            }
        }
        return cookies;
    }

    /**
     * Keeps in memory the cookies the login left on the domains, except on the domain of the logout.
     */
    public static void cacheSamlCookies(Context context, List<String> domains, String scheme, String domain, IPEOrganization organization) {
        if (domain != null && domain.equalsIgnoreCase(_logoutDomain)) {
            return;
        }
        _cachedCookies.put(organization.getIdentifier(), cookiesOf(domains));
    }

    /**
     * Keeps on the device the cookies the login left on the domains.
     */
    public static void storeCookiesForDomainsToPersistentStorage(Context context, List<String> domains, IPEOrganization organization) {
        preferences(context).edit().putStringSet(organization.getIdentifier(), cookiesOf(domains)).apply();
    }

    /**
     * @return the cookies kept for the organization, in memory or on the device
     */
    public static Set<String> getStoredCookiesForSAML(Context context, String orgId) {
        Set<String> cookies = new HashSet<>(preferences(context).getStringSet(orgId, new HashSet<>()));
        Set<String> cached = _cachedCookies.get(orgId);
        if (cached != null) {
            cookies.addAll(cached);
        }
        return cookies;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
