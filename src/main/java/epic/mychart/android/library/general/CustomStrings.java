package epic.mychart.android.library.general;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The texts an organization may name in its own words; without an organization's own text, the
 * SDK's default is used. Also the organization-specific values of the signed-in server.
 */
public final class CustomStrings {
    public enum StringType {
        EVISIT_TITLE(R.string.wp_custom_string_evisit_title),
        PASSWORD_RESET_TITLE(R.string.wp_account_settings_password_reset_title);

        @StringRes
        private final int _defaultResId;

        StringType(@StringRes int defaultResId) {
            _defaultResId = defaultResId;
        }
    }

    private CustomStrings() {
    }

    @NonNull
    public static String getString(@NonNull Context context, @NonNull StringType type) {
        return context.getString(type._defaultResId);
    }

    /** The id of the organization signed in to, or "" when signed out. */
    public static String getOrgId() {
        WebServer server = WebServer.current;
        return server == null || server.getIdentifier() == null ? "" : server.getIdentifier();
    }
}
