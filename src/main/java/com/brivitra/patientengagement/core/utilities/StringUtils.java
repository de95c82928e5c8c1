package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrWhiteSpace(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEqual(@Nullable String a, @Nullable String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqualIgnoreCase(@Nullable String a, @Nullable String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Two different organization IDs are affiliates when they share the base ID before the first
     * underscore, e.g. "1234" and "1234_1".
     */
    public static boolean areAffiliates(@Nullable String orgId, @Nullable String otherOrgId) {
        if (isNullOrWhiteSpace(orgId) || isNullOrWhiteSpace(otherOrgId) || orgId.equalsIgnoreCase(otherOrgId)) {
            return false;
        }
        return baseOrgId(orgId).equalsIgnoreCase(baseOrgId(otherOrgId));
    }

    private static String baseOrgId(String orgId) {
        int index = orgId.indexOf('_');
        return index < 0 ? orgId : orgId.substring(0, index);
    }

    /** Whether the list, split on the delimiter pattern, holds the value. */
    public static boolean contains(@Nullable String list, String delimiterRegex, @Nullable String value, boolean ignoreCase) {
        if (list == null || value == null) {
            return false;
        }
        for (String item : list.split(delimiterRegex)) {
            if (ignoreCase ? item.equalsIgnoreCase(value) : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Splits the list on the delimiter, skipping empty items ("A^B^" gives A and B). */
    public static List<String> parseDelimited(@Nullable String list, char delimiter) {
        List<String> items = new ArrayList<>();
        if (list == null) {
            return items;
        }
        for (String item : list.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)))) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /** The value without one pair of surrounding double quotes; null when null or empty. */
    @Nullable
    public static String unwrap(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String unwrapped = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
        return unwrapped.isEmpty() ? null : unwrapped;
    }

    /** The text of an HTML fragment, without its tags. */
    public static String removeHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
