/*
 * Holds one organization's login-screen state. It wraps the organization's phonebook entry and
 * adds the banner, menu items, theme and background image set when its remote resources arrive.
 * loadRemoteResources starts OrganizationLoginLoader unless a load is running or both data flags
 * are set. Results come back through the setters, and setHasConfigData and setHasBrandingData
 * clear the loading flag once both flags are true. Until a theme is set, getLoginTheme builds one
 * from the phonebook entry.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMenuItem;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An organization on the login screen: its phonebook entry, with the login configuration (banner,
 * login methods, features, support options) and theme that are loaded for it.
 */
public class OrganizationLogin {
    private final IPEPhonebookEntry _phonebookEntry;
    /**
     * Comes from the constructor; branding data always starts as false.
     */
    private boolean _hasConfigData;
    private boolean _hasBrandingData;
    /**
     * Set when a load starts and cleared only by updateLoading once both config and branding data
     * are present. While it stays set, further calls to loadRemoteResources return immediately.
     */
    private boolean _loadingRemoteResources;
    @Nullable
    private IPETheme _loginTheme;
    @Nullable
    private String _bannerText;
    private boolean _bannerIsWarning;
    @Nullable
    private String _moreInfoUri;
    @Nullable
    private String _backgroundImageUrl;
    private List<LoginMethod> _loginMethods = new ArrayList<>();
    private List<LoginFeature> _loginFeatures = new ArrayList<>();
    private List<LoginFeature> _supportFeatures = new ArrayList<>();
    @Nullable
    private LiveModel _preloginCovidLiveModel;

    public OrganizationLogin(@NonNull IPEPhonebookEntry phonebookEntry, boolean hasConfigData) {
        _phonebookEntry = phonebookEntry;
        _hasConfigData = hasConfigData;
    }

    public String getOrgId() {
        return _phonebookEntry.getOrgId();
    }

    public String getOrgName() {
        return _phonebookEntry.getOrganizationName();
    }

    public IPEPhonebookEntry getPhonebookEntry() {
        return _phonebookEntry;
    }

    /**
     * @return the theme loaded for the organization; until one is, the colours of its phonebook entry
     */
    public IPETheme getLoginTheme(Context context) {
        // Built lazily and cached; calling setLoginTheme(null) makes the next call rebuild the
        // theme from the phonebook entry.
        if (_loginTheme == null) {
            _loginTheme = new LoginTheme(context, _phonebookEntry);
        }
        return _loginTheme;
    }

    public void setLoginTheme(@Nullable IPETheme theme) {
        _loginTheme = theme;
    }

    @Nullable
    public IImageDataSource getBackgroundImage() {
        if (StringUtils.isNullOrWhiteSpace(_backgroundImageUrl)) {
            return null;
        }
        // The lambda captures this local, so a later setBackgroundImageUrl doesn't change a source
        // already handed out.
        final String url = _backgroundImageUrl;
        return () -> url;
    }

    public void setBackgroundImageUrl(@Nullable String url) {
        _backgroundImageUrl = url;
    }

    /**
     * @return the logo of the organization's website; null when it has no branding, so its name shows instead
     */
    @Nullable
    public IImageDataSource getOrgLogo(Context context) {
        String brandingUrl = _phonebookEntry.getWebsiteBrandingUrl();
        if (StringUtils.isNullOrWhiteSpace(brandingUrl)) {
            return null;
        }
        final String url = Uri.parse(brandingUrl).buildUpon().appendEncodedPath("images/logo.png").build().toString();
        return () -> url;
    }

    public boolean hasInfoBanner() {
        return !StringUtils.isNullOrWhiteSpace(_bannerText);
    }

    public String getInfoBannerText(Context context) {
        return _bannerText;
    }

    public boolean isBannerWarning() {
        return _bannerIsWarning;
    }

    public boolean hasMoreInfo() {
        return !StringUtils.isNullOrWhiteSpace(_moreInfoUri);
    }

    public String getMoreInfoEpicHttp() {
        return _moreInfoUri;
    }

    /**
     * A null or whitespace-only text makes hasInfoBanner false; the same holds for the more-info
     * URI and hasMoreInfo.
     */
    public void setBanner(@Nullable String text, boolean isWarning, @Nullable String moreInfoUri) {
        _bannerText = text;
        _bannerIsWarning = isWarning;
        _moreInfoUri = moreInfoUri;
    }

    public boolean hasSupportOptions() {
        return !_supportFeatures.isEmpty();
    }

    public List<LoginFeature> getSupportFeatures() {
        return _supportFeatures;
    }

    public List<LoginMethod> getLoginMethods() {
        return _loginMethods;
    }

    public List<LoginFeature> getLoginFeatures() {
        return _loginFeatures;
    }

    /**
     * Each list is copied, so later changes to the caller's lists don't reach this object. Null
     * arguments become empty lists, so the getters never return null.
     */
    public void setMenuItems(@Nullable List<LoginMethod> methods, @Nullable List<LoginFeature> features, @Nullable List<LoginFeature> supportFeatures) {
        _loginMethods = methods != null ? new ArrayList<>(methods) : new ArrayList<>();
        _loginFeatures = features != null ? new ArrayList<>(features) : new ArrayList<>();
        _supportFeatures = supportFeatures != null ? new ArrayList<>(supportFeatures) : new ArrayList<>();
    }

    /**
     * @return the login method or feature that runs the deep link, its case ignored; null when none does
     */
    @Nullable
    public LoginMenuItem getLoginMethodMatch(String uri) {
        // Methods come before features, so when both share a URI the method is returned. Items
        // without a URI are skipped.
        List<LoginMenuItem> items = new ArrayList<>(_loginMethods);
        items.addAll(_loginFeatures);
        for (LoginMenuItem item : items) {
            if (item.getUri() != null && item.getUri().equalsIgnoreCase(uri)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Passcode and biometric login are the secondary methods.
     */
    public boolean areSecondaryLoginMethodsAvailable(Context context) {
        // True when either a passcode or biometrics is set up on the phonebook entry.
        return _phonebookEntry.hasPasscodeSetUp() || _phonebookEntry.hasBiometricsSetUp(context);
    }

    public boolean areCustomLoginMethodsAvailable() {
        return !_loginMethods.isEmpty();
    }

    /**
     * @return whether there is a way to log in besides the username and password
     */
    public boolean areOtherLoginMethodsAvailable(Context context) {
        // For example, with no passcode and no biometrics but one custom LoginMethod, this still
        // returns true.
        return areSecondaryLoginMethodsAvailable(context) || areCustomLoginMethodsAvailable();
    }

    public String getUsernameText(Context context) {
        return context.getString(R.string.wp_login_username);
    }

    public String getPasswordText(Context context) {
        return context.getString(R.string.wp_login_password);
    }

    public boolean hasConfigData() {
        return _hasConfigData;
    }

    public void setHasConfigData(boolean hasConfigData) {
        _hasConfigData = hasConfigData;
        updateLoading();
    }

    public boolean hasBrandingData() {
        return _hasBrandingData;
    }

    public void setHasBrandingData(boolean hasBrandingData) {
        _hasBrandingData = hasBrandingData;
        updateLoading();
    }

    private void updateLoading() {
        // Only clears the flag; loadRemoteResources is the only place that sets it.
        if (_hasConfigData && _hasBrandingData) {
            _loadingRemoteResources = false;
        }
    }

    /**
     * Loads the organization's configuration and theme from its server, unless they are loaded or loading.
     */
    public void loadRemoteResources(Context context, String language, IOrganizationUpdateListener listener) {
        // Returns when a load is already running or both kinds of data are present.
        if (_loadingRemoteResources || (_hasConfigData && _hasBrandingData)) {
            return;
        }
        // The flag is set before the loader is called, so a second call made during the load
        // returns early.
        _loadingRemoteResources = true;
        OrganizationLoginLoader.Companion.loadOrgData(context, this, language, listener);
    }

    @Nullable
    public LiveModel getPreloginCovidLiveModel() {
        return _preloginCovidLiveModel;
    }

    public void setPreloginCovidLiveModel(@Nullable LiveModel model) {
        _preloginCovidLiveModel = model;
    }
}
