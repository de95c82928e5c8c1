/*
 * Holds the SDK's app-wide switches and the custom server address in a private shared preferences
 * file, which every accessor reopens through the SDK application object on each call. A single
 * shared instance serves the server settings and broadcasts, while static helpers cover the theme
 * override, the screenshot switch's window flag, the app-mode checks and the launch intent.
 * getUrlForWebServices picks the custom address only while it is enabled and of the web server
 * type, and otherwise the signed-in organization's server. The change broadcasts stay inside the
 * app.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceUtils;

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

    /**
     * Built eagerly when the class loads. The private constructor keeps this the only instance,
     * and it holds no state of its own because every value lives in the preferences file.
     */
    private static final MyChartManager sInstance = new MyChartManager();

    private MyChartManager() {
    }

    public static MyChartManager getMyChartManager() {
        return sInstance;
    }

    /**
     * The file is looked up again on each call rather than kept in a field, so the SDK application
     * must be set up before any setting is read or written.
     */
    private static SharedPreferences preferences() {
        return WPAPIApplication.getApplication().getAndroidApplication()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCustomServerEnabled() {
        return preferences().getBoolean(KEY_CUSTOM_SERVER_ENABLED, false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after this call already sees the new value.
     */
    public void setCustomServerEnabled(Context context, boolean enabled) {
        preferences().edit().putBoolean(KEY_CUSTOM_SERVER_ENABLED, enabled).apply();
    }

    /**
     * Null until an address has been stored, and again after null is stored.
     */
    @Nullable
    public String getCustomServerUrlValue() {
        return preferences().getString(KEY_CUSTOM_SERVER_URL, null);
    }

    public void setCustomServerUrlValue(@Nullable String url) {
        preferences().edit().putString(KEY_CUSTOM_SERVER_URL, url).apply();
    }

    /**
     * @return the URL web services are sent to: the custom web server's while it is enabled, else the
     * signed-in organization's.
     */
    @Nullable
    public static String getUrlForWebServices() {
        // Both checks must pass. An address stored while the switch is off, or one whose type is
        // not the web server type, falls through to the organization's server.
        MyChartManager manager = getMyChartManager();
        String customUrl = manager.getCustomServerUrlValue();
        if (manager.isCustomServerEnabled() && WebServer.getCustomServerType(customUrl) == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return customUrl;
        }
        // Otherwise the signed-in organization's server
        return WebServer.current != null ? WebServer.current.getUrl() : null;
    }

    /**
     * False when no application component API is registered, and likewise for the other app-type
     * checks below.
     */
    public static boolean isSelfSubmittedApp() {
        IApplicationComponentAPI applicationApi = ComponentAPIsKt.getApplicationApi();
        return applicationApi != null && applicationApi.isSelfSubmittedApp();
    }

    /**
     * @return the app's own start screen
     */
    @NonNull
    public static Intent getLaunchIntent(Context context) {
        // Returns null when the package declares no launcher activity, so the fallback builds a
        // bare main-action intent limited to this app's package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch != null ? launch : new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
    }

    public static boolean isSiteWideThemeOverridesEnabled() {
        return preferences().getBoolean(KEY_SITE_WIDE_THEME_OVERRIDES_ENABLED, false);
    }

    public static void setSiteWideThemeOverridesEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_SITE_WIDE_THEME_OVERRIDES_ENABLED, enabled).apply();
    }

    // Health links: the Health Connect switch's key and the app's name in messages.
    public static final String sPrefKeyHealthConnect = "epic.mychart.android.library.customobjects.MyChartManager#healthconnect";

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // region App modes (the app preferences screen's switches)

    public static final String sPrefKeyPhoneBook = "wp_key_preferences_internal_phonebook";
    /**
     * The review and demo mode switches are read through PreferenceUtils under these keys, not
     * from this class's own preferences file.
     */
    public static final String sPrefKeyAllowAllLocales = "wp_key_preferences_allow_all_locales";
    public static final String sPrefKeyHealthDataSyncingLogs = "wp_key_preferences_health_data_syncing_logs";
    public static final String sPrefKeyEnableWebViewCacheKey = "wp_key_preferences_enable_webview_cache";
    public static final String sPrefKeyAppReviewMode = "wp_key_preferences_app_review_mode";
    public static final String sPrefKeyDemoMode = "wp_key_preferences_demo_mode";
    public static final String sPrefKeyEnableSearch = "wp_key_preferences_enable_search";
    private static final String KEY_SCREENSHOTS_ENABLED = "ScreenshotsEnabled";

    public static boolean isBrandedApp() {
        IApplicationComponentAPI applicationApi = ComponentAPIsKt.getApplicationApi();
        return applicationApi != null && applicationApi.isBrandedApp();
    }

    public static boolean isEpicSubmittedApp() {
        IApplicationComponentAPI applicationApi = ComponentAPIsKt.getApplicationApi();
        return applicationApi != null && applicationApi.isEpicSubmittedApp();
    }

    public static boolean isAppReviewModeEnabled() {
        return PreferenceUtils.getBoolean(sPrefKeyAppReviewMode);
    }

    public static boolean isDemoModeEnabled() {
        return PreferenceUtils.getBoolean(sPrefKeyDemoMode);
    }

    public static void broadcastAppReviewModeChanged(Context context) {
        BroadcastManager.sendLocalBroadcast(context, IAuthenticationComponentAPI.ACTION_APP_REVIEW_MODE_CHANGED);
    }

    public static void broadcastDemoModeChanged(Context context) {
        BroadcastManager.sendLocalBroadcast(context, IAuthenticationComponentAPI.ACTION_DEMO_MODE_CHANGED);
    }

    public void broadcastInternalPhonebookChanged(Context context) {
        BroadcastManager.sendLocalBroadcast(context, IAuthenticationComponentAPI.ACTION_INTERNAL_PHONEBOOK_CHANGED);
    }

    /**
     * Carries the flag as a boolean extra so listeners need not read the preferences themselves.
     */
    public void broadcastCustomServerStatusChanged(Context context, boolean isCustomServerWebServer) {
        Intent intent = new Intent(IAuthenticationComponentAPI.ACTION_CUSTOM_SERVER_STATUS_CHANGED);
        intent.putExtra(IAuthenticationComponentAPI.EXTRA_CUSTOM_SERVER_STATUS, isCustomServerWebServer);
        BroadcastManager.sendLocalBroadcast(context, intent);
    }

    /**
     * Screenshots stay off until the switch has been stored as on.
     */
    public boolean isScreenshotEnabledInternal() {
        return preferences().getBoolean(KEY_SCREENSHOTS_ENABLED, false);
    }

    /**
     * Stores the setting and applies it to the activity's window: screenshots are blocked (FLAG_SECURE) while off.
     */
    public void setScreenshotEnabledInternal(Activity activity, boolean enabled) {
        // Only the given activity's window is changed here. Other open activities keep their flag
        // until they apply the setting themselves.
        preferences().edit().putBoolean(KEY_SCREENSHOTS_ENABLED, enabled).apply();
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // endregion
}
