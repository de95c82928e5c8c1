package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrWhiteSpace(@Nullable String value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
