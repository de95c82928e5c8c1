/*
 * Wraps one linked device's id, name, version and whether it runs Android as an immutable value
 * that can travel in a Parcel. writeToParcel writes the three strings and then a flag byte, and
 * the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.healthlinks;

import android.os.Parcel;
import android.os.Parcelable;

/** A device linked to the patient's health data on the portal (this one or another). */
public class LinkedDevice implements Parcelable {
    private final String deviceId;
    private final String name;
    private final String version;
    private final boolean android;

    public LinkedDevice(String deviceId, String name, String version, boolean android) {
        this.deviceId = deviceId;
        this.name = name;
        this.version = version;
        this.android = android;
    }

    /**
     * The reads must follow writeToParcel's order (id, name, version, flag). Reordering only one
     * side would put the name into deviceId and so on.
     */
    protected LinkedDevice(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readByte() != 0);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAndroid() {
        return android;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(name);
        dest.writeString(version);
        // Parcel has no boolean write here, so true is stored as 1 and false as 0. The constructor
        // reads any nonzero byte as true.
        dest.writeByte((byte) (android ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds parcelled LinkedDevice objects and arrays through this public CREATOR
     * field.
     */
    public static final Creator<LinkedDevice> CREATOR = new Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}
