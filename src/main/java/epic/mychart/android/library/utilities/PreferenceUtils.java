package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;

/** The SDK's stored preferences (one shared preferences file of the application). */
public final class PreferenceUtils {
    private static final String PREFERENCES_NAME = "epic.mychart.android.library.utilities.PreferenceUtils";
    private static Context sContext;

    private PreferenceUtils() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The context the preferences are read through: the SDK's application, else the one given to initialize. */
    public static Context getContext() {
        WPAPIApplication application = WPAPIApplication.getApplication();
        return application != null && application.getAndroidApplication() != null ? application.getAndroidApplication() : sContext;
    }

    private static SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    /** The prefix of the signed-in user's own keys: the organization and the user's account. */
    public static String getUserPrefix() {
        WPUser user = WPUser.getCurrentUser();
        return CustomStrings.getOrgId() + "#" + (user == null ? "" : user.getAccountId()) + "#";
    }

    /**
     * @return a copy of the stored set (empty when none is stored), so the caller may change it
     * and store it back with {@link #putStringSet}.
     */
    @NonNull
    public static Set<String> getStringSet(@NonNull String key) {
        return new HashSet<>(preferences().getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(@NonNull String key, @NonNull Set<String> values) {
        preferences().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    // App preferences

    /**
     * @return the stored string, or "" when none is stored.
     */
    public static String getString(@NonNull String key) {
        return getString(key, "");
    }

    public static boolean getBoolean(@NonNull String key) {
        return getBoolean(key, false);
    }

    public static boolean getBooleanOrDefault(@NonNull String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public static void setBoolean(@NonNull String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Stores the value and returns what is stored afterwards.
     */
    public static boolean setAndGetBoolean(@NonNull String key, boolean value) {
        putBoolean(key, value);
        return getBoolean(key);
    }
}
