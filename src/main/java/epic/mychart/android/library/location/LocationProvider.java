/*
 * Gets one current fix from Google Play services' fused location for an activity. A single shared
 * instance holds the application context. requestLocation first checks the device's location
 * settings against a balanced-power request. If the check passes, it asks the fused client for the
 * current location and reports either onLocationReceived or onLocationFailed, each followed by
 * onLocationIdle. If the settings check fails with a resolvable exception, only
 * onResolutionRequired is called. Because the listeners are registered with the activity, Play
 * services drops them when that activity stops.
 */
package epic.mychart.android.library.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import epic.mychart.android.library.location.interfaces.LocationResultListener;

/**
 * Finds the device's current location once, through Google Play services' fused location: first the
 * location settings are checked, then one fix is asked for.
 */
public final class LocationProvider {
    private static LocationProvider sInstance;

    private final Context mContext;

    private LocationProvider(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the activity that created it.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized stops two threads from each creating an instance. Only the first caller's
     * context is used, and later contexts are ignored.
     */
    public static synchronized LocationProvider getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new LocationProvider(context);
        }
        return sInstance;
    }

    /**
     * The caller holds the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(@NonNull Activity activity, @NonNull LocationResultListener listener) {
        // The 10,000 ms interval and single update only describe the request that the settings
        // check is run against. The fix itself comes from getCurrentLocation below.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000).setMaxUpdates(1).build();
        LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build())
                .addOnSuccessListener(activity, settings -> LocationServices.getFusedLocationProviderClient(mContext)
                        .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                        .addOnSuccessListener(activity, location -> {
                            // The location may be null when the device has no fix. onLocationIdle
                            // still follows it.
                            listener.onLocationReceived(location);
                            listener.onLocationIdle();
                        })
                        .addOnFailureListener(activity, e -> {
                            listener.onLocationFailed();
                            listener.onLocationIdle();
                        }))
                .addOnFailureListener(activity, e -> {
                    // A resolvable failure lets the caller show the system dialog to change the
                    // settings. onLocationIdle is not reported on this path.
                    if (e instanceof ResolvableApiException) {
                        listener.onResolutionRequired((ResolvableApiException) e);
                    } else {
                        // Any other settings failure ends the request the same way a failed fix
                        // does.
                        listener.onLocationFailed();
                        listener.onLocationIdle();
                    }
                });
    }
}
