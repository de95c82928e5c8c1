package epic.mychart.android.library.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import epic.mychart.android.library.location.models.ArrivalMonitoringData;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * Which appointments' arrivals are watched, and which of their check-in prompts are snoozed,
 * kept in the SDK's preferences. A snooze is stored as "appointmentId|untilMillis".
 */
public final class AppointmentArrivalMonitoringManager {
    static final String KEY_MONITORED = "wp_arrival_monitored";
    static final String KEY_SNOOZED = "wp_arrival_snoozed";

    private AppointmentArrivalMonitoringManager() {
    }

    /** Stops watching the appointment's arrival, and drops its snooze. */
    public static void stopMonitoring(@Nullable Context context, @NonNull String appointmentId) {
        Set<String> monitored = PreferenceUtils.getStringSet(KEY_MONITORED);
        monitored.remove(appointmentId);
        PreferenceUtils.putStringSet(KEY_MONITORED, monitored);
        removeSnooze(appointmentId);
    }

    /** Stops watching every appointment's arrival, and drops their snoozes. */
    public static void stopMonitoring(@Nullable Context context) {
        PreferenceUtils.putStringSet(KEY_MONITORED, new java.util.HashSet<>());
        PreferenceUtils.putStringSet(KEY_SNOOZED, new java.util.HashSet<>());
    }

    /** Holds the appointment's check-in prompt back for the monitoring data's snooze time. */
    public static void snooze(@Nullable Context context, @NonNull ArrivalMonitoringData monitoringData) {
        removeSnooze(monitoringData.getAppointmentId());
        Set<String> snoozed = PreferenceUtils.getStringSet(KEY_SNOOZED);
        snoozed.add(monitoringData.getAppointmentId() + "|" + (System.currentTimeMillis() + monitoringData.getSnoozeMillis()));
        PreferenceUtils.putStringSet(KEY_SNOOZED, snoozed);
    }

    static void removeSnooze(@NonNull String appointmentId) {
        Set<String> snoozed = PreferenceUtils.getStringSet(KEY_SNOOZED);
        snoozed.removeIf(entry -> entry.startsWith(appointmentId + "|"));
        PreferenceUtils.putStringSet(KEY_SNOOZED, snoozed);
    }
}
