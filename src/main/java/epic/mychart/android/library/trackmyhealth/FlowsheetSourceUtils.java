package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.healthlinks.HealthConnectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rules shared by the health-link screens: which rows are synced together, source keys and dialogs. */
public final class FlowsheetSourceUtils {
    private static final int BP_SYSTOLIC = 32007;
    private static final int BP_DIASTOLIC = 32008;
    private static final int BP_COMBINED = 32105;

    private FlowsheetSourceUtils() {
    }

    /** The rows to read for the requested rows: combined blood pressure is read as its two parts. */
    public static int[] getSyncTypes(int[] requestedTypes) {
        List<Integer> types = new ArrayList<>();
        for (int type : requestedTypes) {
            if (type == BP_COMBINED) {
                addOnce(types, BP_SYSTOLIC);
                addOnce(types, BP_DIASTOLIC);
            } else {
                addOnce(types, type);
            }
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The rows as shown: the three blood pressure rows are one row, shown as the systolic one. */
    public static int[] mapRowTypes(int[] rowTypes) {
        List<Integer> types = new ArrayList<>();
        for (int type : rowTypes) {
            addOnce(types, isGroupedRow(type) ? BP_SYSTOLIC : type);
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    public static boolean isGroupedRow(int rowType) {
        return rowType == BP_SYSTOLIC || rowType == BP_DIASTOLIC || rowType == BP_COMBINED;
    }

    private static void addOnce(List<Integer> types, int type) {
        if (!types.contains(type)) {
            types.add(type);
        }
    }

    public static String formatBloodPressure(double systolic, double diastolic) {
        return String.format(Locale.US, "%d/%d", Math.round(systolic), Math.round(diastolic));
    }

    /** The key under which the org and user that linked the source on this device are kept. */
    public static String getLinkedUserKey(FlowsheetReadingExternalSource source) {
        return source == FlowsheetReadingExternalSource.HEALTH_CONNECT
                ? "epic.mychart.android.library.trackmyhealth#KEY_HEALTH_CONNECT_LINKED_USER"
                : "epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER";
    }

    public static String getSyncTimestampPreferenceKey(FlowsheetReadingExternalSource source) {
        return "epic.mychart.android.library.trackmyhealth#KEY_SYNC_TIMESTAMP" + source.getValue();
    }

    /** The Google account's address while linked, else the Google Fit name. */
    public static String getExternalAccountName(Context context, boolean isLinked) {
        GoogleSignInAccount account = isLinked ? GoogleSignIn.getLastSignedInAccount(context) : null;
        if (account != null && account.getEmail() != null) {
            return account.getEmail();
        }
        return context.getString(R.string.wp_google_fit_name);
    }

    /** Asks whether to reconnect the source that this user linked on this device, whose sync has stopped. */
    public static void showExistingJobDialog(Activity activity, FlowsheetReadingExternalSource source,
                                             DialogUtil.ConfirmationDialogListener listener) {
        String sourceName = HealthConnectUtils.getSourceName(activity, source);
        DialogUtil.showConfirmation(activity, activity.getString(R.string.wp_health_links_existing_job_title),
                activity.getString(R.string.wp_health_links_existing_job_message, sourceName),
                activity.getString(R.string.wp_health_links_reconnect_button),
                activity.getString(R.string.wp_health_links_leave_as_is_button), listener);
    }

    /** Tells that the source was disconnected: OK keeps it so, the negative button reconnects. */
    public static void showDisconnectDialog(Context context, FlowsheetReadingExternalSource source,
                                            AlertDialogHelper.AlertDialogListener listener) {
        String sourceName = HealthConnectUtils.getSourceName(context, source);
        AlertDialogHelper.showAlertDialog(context, context.getString(R.string.wp_health_links_disconnected_title),
                context.getString(R.string.wp_health_links_disconnected_message, sourceName),
                context.getString(R.string.wp_generic_ok), context.getString(R.string.wp_health_links_reconnect_button), listener);
    }
}
