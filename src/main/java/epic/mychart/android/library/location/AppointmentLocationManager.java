package epic.mychart.android.library.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.utilities.LocationUtil;

/**
 * The state of appointment arrival (check-in) around its web workflow: the listener the app gives
 * for the workflow's outcome, whether the check-in page is loading, and the broadcasts that tell
 * the app's screens that arrival changed.
 */
public final class AppointmentLocationManager {
    /** An appointment's arrival status changed (checked in, signed in, failed or completed). */
    public static final String ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED = "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED";
    /** Appointment arrival was turned on or off. */
    public static final String ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED = "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED";

    /** Told how the check-in workflow ended. */
    public interface CheckInWorkflowListener {
        void didFinishCheckInWorkflow(@NonNull WPAPIAppointmentArrivalStatus status);

        void didCancelCheckInWorkflow();
    }

    @Nullable
    private static CheckInWorkflowListener sCheckInWorkflowListener;
    private static boolean sWebViewRedirectPending = false;
    private static boolean sWebViewLoading = false;

    private AppointmentLocationManager() {
    }

    @Nullable
    public static CheckInWorkflowListener getCheckInWorkflowListener() {
        return sCheckInWorkflowListener;
    }

    public static void setCheckInWorkflowListener(@Nullable CheckInWorkflowListener listener) {
        sCheckInWorkflowListener = listener;
    }

    /** Whether a check-in prompt waits to open the check-in page. */
    public static void setWebViewRedirectPending(boolean pending) {
        sWebViewRedirectPending = pending;
    }

    /** Whether the check-in page is open and not yet completed. */
    public static void setWebViewLoading(boolean loading) {
        sWebViewLoading = loading;
    }

    /** The check-in page completed its workflow: it no longer loads, and the arrival status changed. */
    public static void onCheckInWorkflowComplete(@Nullable Context context) {
        sWebViewLoading = false;
        if (context != null) {
            BroadcastManager.sendLocalBroadcast(context, ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED);
        }
    }

    /** Whether appointment arrival is on, and may use this device's location. */
    @NonNull
    public static AccessResult getAccessResult(@NonNull Context context) {
        if (!LocationUtil.isAppointmentArrivalEnabled()) {
            return AccessResult.FEATURE_SETTING_DISABLED;
        }
        return PermissionUtil.hasPermission(context, PermissionGroup.LOCATION) ? AccessResult.ACCESS_ALLOWED : AccessResult.MISSING_APP_PERMISSION;
    }

    /** The arrival set-up screen closed: the app's screens are told arrival may have changed. */
    public static void onArrivalSetupFinished(@NonNull Context context) {
        BroadcastManager.sendLocalBroadcast(context, ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED);
    }

    /** The user took back the snooze of the appointment's check-in prompt. */
    public static void cancelSnooze(@Nullable Context context, @NonNull String appointmentId) {
        AppointmentArrivalMonitoringManager.removeSnooze(appointmentId);
    }
}
