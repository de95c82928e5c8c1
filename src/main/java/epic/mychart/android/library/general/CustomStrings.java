package epic.mychart.android.library.general;

import android.content.Context;

import androidx.annotation.StringRes;

import epic.mychart.android.library.R;

/**
 * Texts that name the organization's features.
 */
public final class CustomStrings {
    public enum StringType {
        PASSWORD_RESET_TITLE(R.string.wp_account_settings_password_reset_title);

        @StringRes
        private final int resId;

        StringType(@StringRes int resId) {
            this.resId = resId;
        }
    }

    private CustomStrings() {
    }

    public static String get(Context context, StringType type) {
        return context.getString(type.resId);
    }
}
