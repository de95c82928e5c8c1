/*
 * Carries, as an immutable Parcelable, the appointment whose arrival is watched and a snooze
 * length in milliseconds. AppointmentArrivalMonitoringManager.snooze adds that length to the
 * current time to get the snooze end. For example, 900000 holds the check-in prompt back for 15
 * minutes.
 */
package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * How an appointment's arrival is monitored: which appointment, and for how long a snooze holds
 * its check-in prompt back.
 */
public class ArrivalMonitoringData implements Parcelable {
    private final String _appointmentId;
    private final long _snoozeMillis;

    public ArrivalMonitoringData(@NonNull String appointmentId, long snoozeMillis) {
        _appointmentId = appointmentId;
        _snoozeMillis = snoozeMillis;
    }

    @NonNull
    public String getAppointmentId() {
        return _appointmentId;
    }

    public long getSnoozeMillis() {
        return _snoozeMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The fields are written as a string and then a long, and the CREATOR reads them back in
        // the same order.
        dest.writeString(_appointmentId);
        dest.writeLong(_snoozeMillis);
    }

    public static final Creator<ArrivalMonitoringData> CREATOR = new Creator<ArrivalMonitoringData>() {
        @Override
        public ArrivalMonitoringData createFromParcel(Parcel in) {
            // This rebuilds the object through the public constructor, so the appointment id read
            // here is treated as non-null.
            return new ArrivalMonitoringData(in.readString(), in.readLong());
        }

        @Override
        public ArrivalMonitoringData[] newArray(int size) {
            return new ArrivalMonitoringData[size];
        }
    };
}
