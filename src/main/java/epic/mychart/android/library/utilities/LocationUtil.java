/*
 * Keeps the user's appointment-arrival choice in the account-device preferences and combines it
 * with the system location switch. isLocationServiceEnabled checks the stored flag, then the
 * LocationManager.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * Appointment arrival's use of this device's location.
 */
public final class LocationUtil {
    private static final String KEY_APPOINTMENT_ARRIVAL_ENABLED = "LocationUtil#AppointmentArrivalEnabled";

    private LocationUtil() {
    }

    public static void setAppointmentArrivalEnabled(boolean enabled) {
        AccountDeviceProvider.preferences().edit().putBoolean(KEY_APPOINTMENT_ARRIVAL_ENABLED, enabled).apply();
    }

    public static boolean isAppointmentArrivalEnabled() {
        // Defaults to false, so arrival stays off until it is set.
        return AccountDeviceProvider.preferences().getBoolean(KEY_APPOINTMENT_ARRIVAL_ENABLED, false);
    }

    /**
     * True while appointment arrival is on and the device's location is on.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location off.
        return isAppointmentArrivalEnabled() && manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
