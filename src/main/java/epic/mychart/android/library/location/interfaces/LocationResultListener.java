package epic.mychart.android.library.location.interfaces;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Hears the outcome of one location request of {@link epic.mychart.android.library.location.LocationProvider}.
 */
public interface LocationResultListener {
    void onLocationFailed();

    /** The device's location settings must change first; the exception can ask the user. */
    void onResolutionRequired(ResolvableApiException resolutionException);

    /** The location, or null when the device has none. */
    void onLocationReceived(@Nullable Location location);

    /** The request is over. */
    void onLocationIdle();
}
