package epic.mychart.android.library.utilities;

import java.util.Locale;

/**
 * String helpers of the SDK.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Trimmed and lower-cased, for matching against lower-case keys.
     */
    public static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }
}
