package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.classes.WPAPIApplication;

/**
 * The SDK's general preferences, kept in the application's shared preferences.
 */
public final class PreferenceUtils {
    private static final String PREFERENCES_NAME = "MyChartPreferences";

    private PreferenceUtils() {
    }

    private static SharedPreferences preferences() {
        return WPAPIApplication.getApplication().getAndroidApplication()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or "" when none is stored.
     */
    @Nullable
    public static String getString(@NonNull String key) {
        return getString(key, "");
    }

    @Nullable
    public static String getString(@NonNull String key, @Nullable String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(@NonNull String key, @Nullable String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(@NonNull String key) {
        return preferences().getBoolean(key, false);
    }

    public static boolean getBooleanOrDefault(@NonNull String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(@NonNull String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the value and returns what is stored afterwards.
     */
    public static boolean setAndGetBoolean(@NonNull String key, boolean value) {
        setBoolean(key, value);
        return getBoolean(key);
    }
}
