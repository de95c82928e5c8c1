package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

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

    public static void remove(@NonNull String key) {
        preferences().edit().remove(key).apply();
    }
}
