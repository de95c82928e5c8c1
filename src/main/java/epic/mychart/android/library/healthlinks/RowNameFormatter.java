/*
 * Builds display text for health-data rows and writes health-data sync, sign-in and token problems
 * to the Android log. formatRowNames looks up each row's name through GoogleFitTypes and joins the
 * names. Each report method writes one line under the shared tag, at error, warning or info level
 * depending on how serious the problem is.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;

import java.util.ArrayList;
import java.util.List;

/** Row names for messages, and the reports of health-data sync errors (to the log). */
public final class RowNameFormatter {
    /**
     * All report lines share this tag, so they can be filtered together in logcat.
     */
    private static final String TAG = "MyChart";

    private RowNameFormatter() {
    }

    /** The rows' names joined by ", ". */
    public static String formatRowNames(Context context, List<Integer> rows) {
        // Names are looked up in list order. For example, rows [a, b] give "NameA, NameB", an
        // empty list gives an empty string, and a null list throws.
        List<String> names = new ArrayList<>();
        for (Integer row : rows) {
            names.add(GoogleFitTypes.getRowName(row, context));
        }
        return String.join(", ", names);
    }

    static void reportAuthError(@Nullable Context context, Exception e, String key) {
        // The exception is joined into the text, so only its toString (class and message) is
        // logged, not its stack trace.
        Log.e(TAG, "Health data authorization failed for " + key + ": " + e);
    }

    static void reportTransientAuthError(@Nullable Context context, Exception e, String key) {
        // Logged as a warning rather than an error because this report is for a failure that
        // happened once.
        Log.w(TAG, "Health data authorization failed once for " + key + ": " + e);
    }

    static void reportNetworkError(@Nullable Context context, Exception e, String key) {
        Log.e(TAG, "Health data sync network error for " + key + ": " + e);
    }

    static void reportTypeError(@Nullable Context context, int type, Exception e, String key) {
        Log.e(TAG, "Health data row " + type + " could not be read for " + key + ": " + e);
    }

    static void reportNoData(@Nullable Context context, String key) {
        // Logged at info level because having nothing new to upload is not a failure.
        Log.i(TAG, "No new health data for " + key);
    }

    static void reportSignInError(Activity activity, String orgId, ApiException e) {
        // Only the ApiException's status code is written, not its message.
        Log.e(TAG, "Google sign-in failed for " + orgId + " with status " + e.getStatusCode());
    }

    static void reportTokenError(@Nullable Context context) {
        Log.e(TAG, "The health data access token could not be saved");
    }
}
