package epic.mychart.android.library.utilities;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * More string helpers of the SDK.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    public static boolean isNullOrEmpty(@Nullable CharSequence value) {
        return value == null || value.length() == 0;
    }
}
