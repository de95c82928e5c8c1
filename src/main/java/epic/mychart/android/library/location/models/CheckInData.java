/*
 * Pairs the appointment that a check-in workflow is for with that appointment's
 * ArrivalMonitoringData, as a Parcelable. The monitoring data is nested with writeParcelable,
 * which records its class so it can be read back in order after the appointment id.
 */
package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The appointment that a check-in workflow is for, with the monitoring of its arrival.
 */
public class CheckInData implements Parcelable {
    private final String _appointmentId;
    private final ArrivalMonitoringData _monitoringData;

    /**
     * The appointment id is stored separately from the one inside monitoringData. The constructor
     * does not check that the two match.
     */
    public CheckInData(@NonNull String appointmentId, @NonNull ArrivalMonitoringData monitoringData) {
        _appointmentId = appointmentId;
        _monitoringData = monitoringData;
    }

    private CheckInData(Parcel in) {
        _appointmentId = in.readString();
        // The nested object is rebuilt using ArrivalMonitoringData's class loader, so unparcelling
        // can find its class. This read must follow the string read, as in writeToParcel.
        _monitoringData = in.readParcelable(ArrivalMonitoringData.class.getClassLoader());
    }

    @NonNull
    public String getAppointmentId() {
        return _appointmentId;
    }

    @NonNull
    public ArrivalMonitoringData getMonitoringData() {
        return _monitoringData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(_appointmentId);
        dest.writeParcelable(_monitoringData, flags);
    }

    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in);
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };
}
