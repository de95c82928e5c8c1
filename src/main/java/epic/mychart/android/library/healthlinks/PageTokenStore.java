package epic.mychart.android.library.healthlinks;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Centralized storage and retrieval of page tokens for incremental health data sync. */
public final class PageTokenStore {
    private PageTokenStore() {}

    /**
     * Loads saved page tokens for the given rows. The key prefix determines which source's tokens
     * are loaded.
     *
     * @param keyPrefix the prefix of the stored token keys
     * @param rowIds a list of rowIds to load page tokens for
     * @return a map of rowIds to page tokens
     */
    static Map loadPageTokens(String keyPrefix, int[] rowIds) {
        // Rows with no saved token, or only a blank one, get no entry, so callers should check for
        // a missing key rather than an empty string. Keys are the boxed row ids.
        Map pageTokens = new HashMap();
        for (int rowId : rowIds) {
            String key = buildTokenKey(keyPrefix, rowId);
            String token = PreferenceUtils.getString(key, "");
            if (!StringUtils.isNullOrWhiteSpace(token)) {
                pageTokens.put(rowId, token);
            }
        }
        return pageTokens;
    }

    /** Saves a page token to local storage. */
    public static void savePageToken(String requestId, int rowId, String pageToken) {
        // The key must match the one loadPageTokens builds from its key prefix, or the token is
        // never found again. For example, prefix "abc" and row 256 give "abcPageToken256".
        String key = buildTokenKey(requestId, rowId);
        PreferenceUtils.putString(key, pageToken);
    }

    /** Returns the current time in ms, rounded down to the lower minute boundary */
    static String getSyncTimestamp() {
        // Zeroes the seconds and milliseconds, so 10:42:37.512 becomes 10:42:00.000. The result is
        // epoch milliseconds as a decimal string.
        Calendar currentSyncTime = Calendar.getInstance();
        currentSyncTime.set(Calendar.SECOND, currentSyncTime.getActualMinimum(Calendar.SECOND));
        currentSyncTime.set(
                Calendar.MILLISECOND, currentSyncTime.getActualMinimum(Calendar.MILLISECOND));

        return Long.toString(currentSyncTime.getTimeInMillis());
    }

    private static String buildTokenKey(String requestId, int rowId) {
        return requestId + "PageToken" + rowId;
    }
}
