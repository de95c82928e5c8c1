/*
 * Holds the status and device token that the server sends back when a device is registered, read
 * with Gson.
 */
package epic.mychart.android.library.accountsettings;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to registering this device for a secondary login.
 */
public class AddDeviceResponse {
    public enum Status {
        @SerializedName("Succeeded") ADD_DEVICE_SUCCEEDED,
        @SerializedName("Failed") ADD_DEVICE_FAILED
    }

    /**
     * Stays null when the answer has no Status; QuickLaunchUtils treats anything other than
     * ADD_DEVICE_SUCCEEDED as a failure.
     */
    @SerializedName("Status")
    private Status status;
    @SerializedName("DeviceToken")
    private String deviceToken;

    public Status getStatus() {
        return status;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
