package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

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
 * The SDK's organization: the server that the user signed in to.
 */
public class WebServer implements IPEOrganization {
    /**
     * The server of the current login, under which the session's contexts are kept; null when signed out.
     */
    @Nullable
    public static WebServer CONTEXT_KEY;

    private final IPEOrganization mOrganization;

    public WebServer(@NonNull IPEOrganization organization) {
        mOrganization = organization;
    }

    @Override
    public String getIdentifier() {
        return mOrganization.getIdentifier();
    }

    @Nullable
    @Override
    public String getWebsiteName() {
        return mOrganization.getWebsiteName();
    }

    @Nullable
    @Override
    public String getMyChartBrandName() {
        return mOrganization.getMyChartBrandName();
    }

    @Override
    public boolean isFeatureAvailable(@NonNull SupportedFeature feature) {
        return mOrganization.isFeatureAvailable(feature);
    }

    @Nullable
    @Override
    public IPETheme getTheme() {
        return mOrganization.getTheme();
    }

    @Nullable
    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        return mOrganization.getSamlLoginDomainToUseForCookiesToPersist();
    }

    // region Locales and the custom server (app preferences, LocaleUtil)

    /**
     * What the app preferences' custom server address stands for: a portal server, a phonebook of
     * organizations (an ".xml" org list), or nothing.
     */
    public enum CustomServerType {
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK,
        CUSTOM_SERVER_NONE
    }

    @Nullable
    private LocaleSettings mLocaleSettings;

    /**
     * The server of the current login, as CONTEXT_KEY (WPUserManager sets both); null when signed out.
     */
    @Nullable
    public static WebServer currentServer;

    @Nullable
    public static WebServer getCurrentServer() {
        return currentServer;
    }

    /**
     * @return the server used while none is signed in to: this SDK names none of its own.
     */
    @Nullable
    public static WebServer getDefaultServer() {
        return null;
    }

    @NonNull
    public static CustomServerType getCustomServerType() {
        MyChartManager manager = MyChartManager.getMyChartManager();
        return manager.isCustomServerEnabled() ? getCustomServerType(manager.getCustomServerUrlValue()) : CustomServerType.CUSTOM_SERVER_NONE;
    }

    @NonNull
    public static CustomServerType getCustomServerType(@Nullable String url) {
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        String path = Uri.parse(url.trim()).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".xml") ? CustomServerType.CUSTOM_SERVER_PHONEBOOK : CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }

    /**
     * @return whether the organization's phonebook entry, with its locales, is at hand.
     */
    public boolean isLoaded() {
        return mOrganization instanceof IPEPhonebookEntry;
    }

    /**
     * @return the locale the server itself reports; this portal reports none, so its formatter locale stands.
     */
    @Nullable
    public PELocale getServerLocale() {
        return null;
    }

    /**
     * @return the phonebook entry's locale for dates and numbers ("en-US"), or null when it is not loaded.
     */
    @Nullable
    public String getFormatterLocale() {
        return isLoaded() ? ((IPEPhonebookEntry) mOrganization).getFormatterLocale() : null;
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
            ServerLocaleSourceReader reader = isLoaded() ? new PhonebookLocaleSourceReader((IPEPhonebookEntry) mOrganization) : new ServerLocaleSourceReader() {
                @NonNull
                @Override
                public PELocale readDefaultLocale(@NonNull Context context) {
                    return PELocale.getEnglishUS();
                }

                @NonNull
                @Override
                public List<PELocale> readLocales(@NonNull Context context) {
                    return Arrays.asList(PELocale.getEnglishUS());
                }
            };
            mLocaleSettings = new LocaleSettings(reader);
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
    /** The organization's name from its phonebook entry, or null without one. (Health links, issue 14.) */
    @Nullable
    public String getOrganizationName() {
        return mOrganization instanceof IPEPhonebookEntry ? ((IPEPhonebookEntry) mOrganization).getOrganizationName() : null;
    }
}
