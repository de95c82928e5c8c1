package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.classes.WPAPIApplication;

/**
 * The SDK's app-wide settings, kept in the application's shared preferences: the custom server
 * (a server address that replaces the organization's while it is enabled) and the site-wide
 * theme overrides switch.
 */
public final class MyChartManager {
    private static final String PREFERENCES_NAME = "MyChartManager";
    private static final String KEY_CUSTOM_SERVER_ENABLED = "CustomServerEnabled";
    private static final String KEY_CUSTOM_SERVER_URL = "CustomServerUrl";
    private static final String KEY_SITE_WIDE_THEME_OVERRIDES_ENABLED = "SiteWideThemeOverridesEnabled";

    private static final MyChartManager sInstance = new MyChartManager();

    private MyChartManager() {
    }

    public static MyChartManager getMyChartManager() {
        return sInstance;
    }

    private static SharedPreferences preferences() {
        return WPAPIApplication.getApplication().getAndroidApplication()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCustomServerEnabled() {
        return preferences().getBoolean(KEY_CUSTOM_SERVER_ENABLED, false);
    }

    public void setCustomServerEnabled(Context context, boolean enabled) {
        preferences().edit().putBoolean(KEY_CUSTOM_SERVER_ENABLED, enabled).apply();
    }

    @Nullable
    public String getCustomServerUrlValue() {
        return preferences().getString(KEY_CUSTOM_SERVER_URL, null);
    }

    public void setCustomServerUrlValue(@Nullable String url) {
        preferences().edit().putString(KEY_CUSTOM_SERVER_URL, url).apply();
    }

    /**
     * @return the URL web services are sent to: the custom server's while it is enabled and set.
     */
    @Nullable
    public static String getUrlForWebServices() {
        MyChartManager manager = getMyChartManager();
        String customUrl = manager.getCustomServerUrlValue();
        if (manager.isCustomServerEnabled() && !StringUtils.isNullOrWhiteSpace(customUrl)) {
            return customUrl;
        }
        return null;
    }

    public static boolean isSiteWideThemeOverridesEnabled() {
        return preferences().getBoolean(KEY_SITE_WIDE_THEME_OVERRIDES_ENABLED, false);
    }

    public static void setSiteWideThemeOverridesEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_SITE_WIDE_THEME_OVERRIDES_ENABLED, enabled).apply();
    }

    // Health links (issue 14): the Health Connect switch's key and the app's name in messages.
    public static final String sPrefKeyHealthConnect = "epic.mychart.android.library.customobjects.MyChartManager#healthconnect";

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
