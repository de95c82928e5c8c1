/*
 * Wraps the fused location provider in a process-wide singleton that serves one listener at a
 * time, tied to the lifecycle owner that registered it. observeLocation first checks device
 * location settings and reports the outcome to the listener before requesting a fix, while
 * startListening requests a fix directly. A cached fix under ten minutes old is reported at once;
 * otherwise the last known location is tried, and only when there is none is a one-shot
 * high-accuracy update requested. Every incoming fix passes through isBetterLocation before it can
 * replace lastLocation, and destruction or stopListening detaches the owner's listener.
 */
package epic.mychart.android.library.location;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import epic.mychart.android.library.location.interfaces.LocationListener;
import epic.mychart.android.library.utilities.PermissionUtil;

public class LocationGoogleApiBridge implements DefaultLifecycleObserver {
    /**
     * Durations in milliseconds: 120000 for two minutes and 600000 for ten.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final long TEN_MINUTES = 10 * 60 * 1000;

    private static LocationGoogleApiBridge instance;
    private final Context context;
    private LocationListener listener;
    private LifecycleOwner listenerOwner;
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;

    /**
     * Each delivered result goes to handleLocation, which removes this callback again, so updates
     * act as a single fix request.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            handleLocation(location);
        }
    };


    public static synchronized LocationGoogleApiBridge getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not hold on to an activity.
            instance = new LocationGoogleApiBridge(context.getApplicationContext());
        }
        return instance;
    }

    public LocationGoogleApiBridge(Context context) {
        this.context = context;
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    public void observeLocation(LifecycleOwner lifecycleOwner, LocationListener listener) {
        lifecycleOwner.getLifecycle().addObserver(this);
        this.listener = listener;
        listenerOwner = lifecycleOwner;
        // Registration happens before the settings check so the listener receives the settings
        // outcome callbacks.
        checkLocationSettings2();
    }

    private void checkLocationSettings2() {
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(buildSettingsRequest())
                .addOnCompleteListener(task -> {
                    try {
                        // getResult rethrows a failed check as ApiException, sending control into
                        // the catch below; on success the listener is notified first and then the
                        // location request starts.
                        task.getResult(ApiException.class);
                        if (listener != null) listener.onLocationSettingsSatisfied();
                        requestLocation();
                    } catch (com.google.android.gms.common.api.ApiException e) {
                        if (e.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            // RESOLUTION_REQUIRED failures are ResolvableApiException instances,
                            // handed over so the caller can prompt the user to change settings;
                            // any other status is reported as unavailable.
                            if (listener != null) listener.onLocationSettingsResolutionRequired((ResolvableApiException) e);
                        } else {
                            if (listener != null) listener.onLocationSettingsUnavailable();
                        }
                    }
                });
    }

    private LocationSettingsRequest buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // A high accuracy request (10 s interval, 5 s fastest) and a balanced-power request (1 h
        // interval, 1 min fastest) are both added, so the check covers the settings either would
        // need.
        LocationRequest highAccuracy = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(5000);
        LocationRequest networkAccuracy = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60 * 60 * 1000)
                .setFastestInterval(60 * 1000);
        builder.addLocationRequest(highAccuracy)
                .addLocationRequest(networkAccuracy);
        return builder.build();
    }

    public Location getLastLocation() {
        // Returns the cached fix immediately; the asynchronous lookup started here only fills
        // lastLocation for later calls, so the first call can return null.
        if (lastLocation == null && PermissionUtil.hasPermission(context, PermissionGroup.LOCATION)) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) lastLocation = location;
                    });
        }

        return lastLocation;
    }

    /**
     * Stops the updates and drops the listener when the owner is the one that set it.
     */
    public void stopListening(LifecycleOwner lifecycleOwner) {
        lifecycleOwner.getLifecycle().removeObserver(this);
        // Only the owner that registered the current listener can cancel updates and clear it; any
        // other owner calling this just stops being observed.
        if (lifecycleOwner == listenerOwner) {
            locationClient.removeLocationUpdates(locationCallback);
            listener = null;
            listenerOwner = null;
        }
    }

    public void startListening(LifecycleOwner lifecycleOwner, LocationListener listener) {
        // A null listener keeps the current registration and only triggers a new request for it.
        if (listener != null) {
            lifecycleOwner.getLifecycle().addObserver(this);
            this.listener = listener;
            listenerOwner = lifecycleOwner;
        }
        requestLocation();
    }

    private void requestLocation() {
        // Without a client or full location permission the method returns without calling the
        // listener.
        if(locationClient == null || !PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION)) {
            return;
        }

        if (isLocationStale(lastLocation)) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location == null){
                            // Used only when the provider has no last known fix; handleLocation
                            // removes the callback after the first result.
                            LocationRequest request = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(10000)
                                    .setFastestInterval(5000);
                            locationClient.requestLocationUpdates(request, locationCallback, context.getMainLooper());
                        } else {
                            handleLocation(location);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        // A failed lookup is reported to the listener as a null location.
                        if (listener != null) listener.onLocationUpdated(null);
                    });
        } else {
            if (listener != null) listener.onLocationUpdated(lastLocation);
        }
    }

    private void handleLocation(Location location) {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        // The listener always gets lastLocation, which stays the previous fix when the new one is
        // rejected.
        if (isBetterLocation(location)) lastLocation = location;
        if (listener != null) listener.onLocationUpdated(lastLocation);
    }

    /**
     * With a cached fix at time 0 with 10 m accuracy and a new fix 60 s later at 150 m, the time
     * delta is inside two minutes and accuracyDelta is 140, so the fix is less accurate but not
     * beyond 200; because it is newer, the third branch accepts it, while at 260 m it would be
     * rejected.
     */
    private boolean isBetterLocation(Location newLocation) {
        if (lastLocation == null) {
            return true; // If there is no last location, the new location is better by default.
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) { // If the new location is more than two minutes older, don't use it
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200; // Significance threshold for accuracy

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) { // A newer fix that is not less accurate is used
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate) { // A newer fix that is not significantly less accurate is used
            return true;
        }

        return false;
    }

    private boolean isLocationStale(Location location) {
        if (location == null) {
            return true; // Location is considered stale if null
        }
        return (System.currentTimeMillis() - location.getTime() > TEN_MINUTES); // Location is considered stale if it was obtained more than 10 minutes ago
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Detaching and clearing the owner's listener keeps the singleton from calling into a
        // destroyed owner; another owner's listener stays.
        owner.getLifecycle().removeObserver(this);
        if (owner == listenerOwner) {
            listener = null;
            listenerOwner = null;
        }
    }
}
