package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.locales.PhonebookLocaleSourceReader;
import epic.mychart.android.library.utilities.PELocaleSettings;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The SDK's organization: an entry of the phonebook of organizations, or the server that the user
 * signed in to.
 */
public class WebServer implements IPEOrganization, IPEPhonebookEntry, Parcelable {
    /**
     * The server of the current login, under which the session's contexts are kept; null when signed out.
     */
    @Nullable
    public static WebServer current;

    /**
     * What the custom server address names: a web server, a phonebook, or nothing (no custom server).
     */
    public enum CustomServerType {
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK,
        CUSTOM_SERVER_NONE
    }

    @Nullable
    private final transient IPEOrganization mOrganization;

    @SerializedName("OrgId")
    private String mOrgId;
    @SerializedName("OrganizationName")
    private String mOrganizationName;
    @SerializedName("BrandName")
    private String mBrandName;
    @SerializedName("Url")
    private String mUrl;
    @SerializedName("WebsiteName")
    private String mWebsiteName;
    @SerializedName("WebsiteBrandingUrl")
    private String mWebsiteBrandingUrl;
    @SerializedName("CustomLoginUrl")
    private String mCustomLoginUrl;
    @SerializedName("LoginConfigFileUrl")
    private String mLoginConfigFileUrl;
    @SerializedName("LoginColor")
    private String mLoginColor;
    @SerializedName("HasPreloginBuild")
    private boolean mHasPreloginBuild;
    @SerializedName("IsDemoServer")
    private boolean mIsDemoServer;
    @SerializedName("IsSAMLLoginMethodSecondary")
    private boolean mIsSAMLLoginMethodSecondary;
    @SerializedName("DisallowUsernamePasswordLogin")
    private boolean mDisallowUsernamePasswordLogin;
    @SerializedName("DefaultLanguage")
    private String mDefaultLanguage;
    @SerializedName("FormatterLocale")
    private String mFormatterLocale;
    @SerializedName("AllowedLanguages")
    private String mAllowedLanguages;
    @SerializedName("CountryCode")
    private String mCountryCode;
    @SerializedName("Specialties")
    private String[] mSpecialties;
    @SerializedName("Features")
    private List<SupportedFeature> mFeatures = new ArrayList<>();

    public WebServer(@NonNull IPEOrganization organization) {
        mOrganization = organization;
    }

    /**
     * A phonebook entry; its fields are read from the phonebook.
     */
    public WebServer() {
        mOrganization = null;
    }

    /**
     * @param url the custom server address; null reads the enabled custom server's
     */
    public static CustomServerType getCustomServerType(@Nullable String url) {
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        String path = Uri.parse(url).getPath();
        return path != null && (path.endsWith(".json") || path.endsWith(".xml"))
                ? CustomServerType.CUSTOM_SERVER_PHONEBOOK : CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }

    public static CustomServerType getCustomServerType() {
        MyChartManager manager = MyChartManager.getMyChartManager();
        return manager.isCustomServerEnabled() ? getCustomServerType(manager.getCustomServerUrlValue()) : CustomServerType.CUSTOM_SERVER_NONE;
    }

    /**
     * The entry of the custom web server: every login feature, its address as the server's.
     */
    public static WebServer createCustomServer(String url) {
        WebServer server = new WebServer();
        server.mOrgId = "CUSTOMSERVERORGID";
        server.mOrganizationName = "Custom Server";
        server.mBrandName = "Custom Server";
        server.mUrl = url;
        server.mFeatures.addAll(Arrays.asList(SupportedFeature.values()));
        return server;
    }

    @Override
    public String getIdentifier() {
        return mOrganization != null ? mOrganization.getIdentifier() : mOrgId;
    }

    @Nullable
    @Override
    public String getWebsiteName() {
        return mOrganization != null ? mOrganization.getWebsiteName() : mWebsiteName;
    }

    @Nullable
    @Override
    public String getMyChartBrandName() {
        return mOrganization != null ? mOrganization.getMyChartBrandName() : mBrandName;
    }

    @Override
    public boolean isFeatureAvailable(@NonNull SupportedFeature feature) {
        return mOrganization != null ? mOrganization.isFeatureAvailable(feature) : mFeatures.contains(feature);
    }

    /**
     * Whether appointment arrival also uses Bluetooth; the organization's data has no such switch, so it is off.
     */
    public boolean isBluetoothLocationServicesSwitchEnabled() {
        return false;
    }

    @Nullable
    @Override
    public IPETheme getTheme() {
        return mOrganization != null ? mOrganization.getTheme() : null;
    }

    @Nullable
    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        return mOrganization != null ? mOrganization.getSamlLoginDomainToUseForCookiesToPersist() : null;
    }

    private IPEPhonebookEntry entry() {
        return mOrganization instanceof IPEPhonebookEntry ? (IPEPhonebookEntry) mOrganization : this;
    }

    @Override
    public String getOrgId() {
        return getIdentifier();
    }

    @Override
    public String getOrganizationName() {
        return entry() != this ? entry().getOrganizationName() : mOrganizationName;
    }

    @Override
    public String getUrl() {
        return entry() != this ? entry().getUrl() : mUrl;
    }

    @Nullable
    @Override
    public String getWebsiteBrandingUrl() {
        return entry() != this ? entry().getWebsiteBrandingUrl() : mWebsiteBrandingUrl;
    }

    @Nullable
    @Override
    public String getCustomLoginUrl() {
        return entry() != this ? entry().getCustomLoginUrl() : mCustomLoginUrl;
    }

    @Nullable
    @Override
    public String getLoginConfigFileUrl() {
        return entry() != this ? entry().getLoginConfigFileUrl() : mLoginConfigFileUrl;
    }

    /** The organization's login colour; the SDK's grey when it has none. */
    private int loginColor() {
        try {
            return mLoginColor != null ? Color.parseColor(mLoginColor) : Color.rgb(71, 71, 71);
        } catch (IllegalArgumentException e) {
            return Color.rgb(71, 71, 71);
        }
    }

    @Override
    public int getLoginBackgroundColor(@NonNull Context context) {
        return loginColor();
    }

    @Override
    public int getLoginActionBarColor(@NonNull Context context) {
        return loginColor();
    }

    @Override
    public int getLoginActionBarButtonColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @Override
    public int getLoginActionBarTextColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @Override
    public int getLoginStatusBarColor(@NonNull Context context) {
        return loginColor();
    }

    @Override
    public int getNeutralButtonColor(@NonNull Context context) {
        return loginColor();
    }

    @Override
    public int getNeutralButtonTextColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @Override
    public boolean hasPreloginBuild() {
        return entry() != this ? entry().hasPreloginBuild() : mHasPreloginBuild;
    }

    /** Biometric login is set up when the device can use biometrics and holds a biometric login for the organization. */
    @Override
    public boolean hasBiometricsSetUp(@NonNull Context context) {
        IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        return host != null && host.hasDeviceLogin(getOrgId(), true) && BiometricUtils.isBiometricAvailable(context);
    }

    @Override
    public boolean hasPasscodeSetUp() {
        IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        return host != null && host.hasDeviceLogin(getOrgId(), false);
    }

    @Override
    public boolean isDemoServer() {
        return entry() != this ? entry().isDemoServer() : mIsDemoServer;
    }

    @Override
    public boolean isSAMLLoginMethodSecondary() {
        return entry() != this ? entry().isSAMLLoginMethodSecondary() : mIsSAMLLoginMethodSecondary;
    }

    @Override
    public boolean isUsernamePasswordLoginAllowed() {
        return entry() != this ? entry().isUsernamePasswordLoginAllowed() : !mDisallowUsernamePasswordLogin;
    }

    @NonNull
    @Override
    public String getDefaultLanguage() {
        return entry() != this ? entry().getDefaultLanguage() : mDefaultLanguage != null ? mDefaultLanguage : "";
    }

    @NonNull
    @Override
    public String getFormatterLocale() {
        return entry() != this ? entry().getFormatterLocale() : mFormatterLocale != null ? mFormatterLocale : "";
    }

    @NonNull
    @Override
    public String getAllowedLanguages() {
        return entry() != this ? entry().getAllowedLanguages() : mAllowedLanguages != null ? mAllowedLanguages : "";
    }

    /**
     * A phonebook entry travels as its phonebook fields.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(GsonUtil.getGson().toJson(entry() instanceof WebServer ? entry() : copyOfOrganization()));
    }

    private WebServer copyOfOrganization() {
        WebServer copy = new WebServer();
        copy.mOrgId = getIdentifier();
        copy.mOrganizationName = getOrganizationName();
        copy.mBrandName = getMyChartBrandName();
        copy.mUrl = getUrl();
        copy.mWebsiteName = getWebsiteName();
        copy.mWebsiteBrandingUrl = getWebsiteBrandingUrl();
        copy.mCustomLoginUrl = getCustomLoginUrl();
        copy.mLoginConfigFileUrl = getLoginConfigFileUrl();
        copy.mHasPreloginBuild = hasPreloginBuild();
        copy.mIsDemoServer = isDemoServer();
        copy.mIsSAMLLoginMethodSecondary = isSAMLLoginMethodSecondary();
        copy.mDisallowUsernamePasswordLogin = !isUsernamePasswordLoginAllowed();
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebServer> CREATOR = new Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel source) {
            return GsonUtil.getGson().fromJson(source.readString(), WebServer.class);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    // region Locales (LocaleUtil, the language picker)

    @Nullable
    private transient LocaleSettings mLocaleSettings;

    /**
     * @return the server used while none is signed in to: this SDK names none of its own.
     */
    @Nullable
    public static WebServer getDefaultServer() {
        return null;
    }

    /**
     * @return whether the server's phonebook entry, with its locales, is at hand.
     */
    public boolean isLoaded() {
        return mOrganization == null || mOrganization instanceof IPEPhonebookEntry;
    }

    /**
     * @return the locale the server itself reports; this portal reports none, so its formatter locale stands.
     */
    @Nullable
    public PELocale getServerLocale() {
        return null;
    }

    /**
     * @return a formatter locale set for this server alone: none is.
     */
    @Nullable
    public PELocale getCustomFormatterLocale() {
        return null;
    }

    /**
     * @return the server's locales, read from its phonebook entry (computed on first use).
     */
    @NonNull
    public synchronized LocaleSettings getLocaleSettings() {
        if (mLocaleSettings == null) {
            mLocaleSettings = new LocaleSettings(new PhonebookLocaleSourceReader(this));
            updateLocales(WPAPIApplication.getApplication().getAndroidApplication());
        }
        return mLocaleSettings;
    }

    @NonNull
    public PELocale getDefaultLocale() {
        return getLocaleSettings().getDefaultLocale();
    }

    @NonNull
    public PELocale getCurrentLocale() {
        return getLocaleSettings().getCurrentLocale();
    }

    /**
     * @return the server's allowed locales; every locale the device knows while the app preferences allow all locales.
     */
    @NonNull
    public List<PELocale> getAllowedLocales(@NonNull Context context) {
        if (PreferenceUtils.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)) {
            List<PELocale> all = new ArrayList<>();
            for (Locale locale : Locale.getAvailableLocales()) {
                PELocale peLocale = PELocale.fromLocale(locale);
                if (!locale.getLanguage().isEmpty() && !all.contains(peLocale)) {
                    all.add(peLocale);
                }
            }
            return all;
        }
        return getLocaleSettings().getAllowedLocales();
    }

    @NonNull
    public PELocale matchDeviceLocales(@NonNull Context context, @NonNull List<PELocale> deviceLocales) {
        return getLocaleSettings().match(deviceLocales);
    }

    /**
     * Reads the server's locales again, with the locale the user chose for this organization.
     */
    public void updateLocales(@NonNull Context context) {
        getLocaleSettings().update(context, PELocaleSettings.getSavedLocale(getIdentifier()));
    }

    @NonNull
    public String getBrandedDefaultLocale(@NonNull Context context) {
        return context.getString(R.string.wp_branded_default_locale);
    }

    @NonNull
    public String[] getBrandedAllowedLocales(@NonNull Context context) {
        return context.getResources().getStringArray(R.array.wp_branded_allowed_locales);
    }

    // endregion

    // region The organization lists (PreferredProvidersActivity, WebServerListActivity)

    /**
     * @return the organization's country (ISO code); the United States when the phonebook names none.
     */
    @NonNull
    public String getCountryCode() {
        return StringUtils.isNullOrWhiteSpace(mCountryCode) ? "US" : mCountryCode;
    }

    /**
     * @return the kinds of care the organization lists itself under, or null when it lists none.
     */
    @Nullable
    public String[] getSpecialties() {
        return mSpecialties;
    }

    /**
     * The SDK keeps no remember-username setting (its logins never save the username): nothing to delete.
     */
    public void deleteRememberUserSetting() {
    }

    /**
     * The SDK saves no username for a login: nothing to delete.
     */
    public void deleteSavedUsername() {
    }

    /**
     * The custom web server's entry, under the given name. The username and password are the
     * server's own to ask for at login.
     */
    @NonNull
    public static WebServer createCustomServer(@NonNull Context context, String name, String username, String password) {
        WebServer server = createCustomServer(MyChartManager.getMyChartManager().getCustomServerUrlValue());
        server.mOrganizationName = name;
        server.mBrandName = name;
        return server;
    }

    /**
     * The entry of the maker's own server for an app the maker submits: the custom server's address
     * under the app's name.
     */
    @NonNull
    public static WebServer createEpicServer(@NonNull Context context) {
        return createCustomServer(context, MyChartManager.getApplicationName(context), null, null);
    }

    /**
     * A branded app's own organization: the one its branding names, under the app's name.
     */
    @NonNull
    public static WebServer getBrandedWebServer(@NonNull Context context) {
        WebServer server = new WebServer();
        server.mOrgId = context.getString(R.string.Branding_OrganizationID);
        server.mOrganizationName = MyChartManager.getApplicationName(context);
        server.mBrandName = server.mOrganizationName;
        return server;
    }

    // endregion
}
