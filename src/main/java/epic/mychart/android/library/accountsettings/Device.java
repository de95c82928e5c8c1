/*
 * Models a device registered to the account. It is read from and sent to the server as JSON, and
 * its identity rests on its Android ID alone. Static helpers keep this device's push status,
 * change flags and server ID in the account's shared preferences through AccountDeviceProvider,
 * apart from any instance.
 */
package epic.mychart.android.library.accountsettings;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import epic.mychart.android.library.utilities.AccountDeviceProvider;

/**
 * A device registered to the user's account, as the server lists it. Two devices are the same
 * device when their Android IDs match.
 */
public class Device {
    /**
     * Whether the device receives push notifications.
     */
    public enum PnStatus {
        ON,
        OFF
    }

    /**
     * Preference keys; the Device# prefix keeps them apart from other entries in the same
     * preferences.
     */
    private static final String KEY_PN_STATUS = "Device#PnStatus";
    private static final String KEY_PN_STATUS_CHANGED = "Device#PnStatusChanged";
    private static final String KEY_SETTINGS_CHANGED = "Device#SettingsChanged";
    private static final String KEY_CURRENT_DEVICE_ID = "Device#CurrentDeviceId";

    @SerializedName("DeviceId")
    private String deviceId;
    @SerializedName("Name")
    private String name;
    @SerializedName("AndroidId")
    private String androidId;
    @SerializedName("PushToken")
    private String pushToken;
    @SerializedName("PushStatus")
    private PnStatus pnStatus = PnStatus.OFF;

    public Device(@Nullable String deviceId, String name, String androidId, @Nullable String pushToken, PnStatus pnStatus) {
        this.deviceId = deviceId;
        this.name = name;
        this.androidId = androidId;
        this.pushToken = pushToken;
        this.pnStatus = pnStatus;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getAndroidId() {
        return androidId;
    }

    @Nullable
    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(@Nullable String pushToken) {
        this.pushToken = pushToken;
    }

    public PnStatus getPnStatus() {
        // A null field reads as OFF, so callers such as SettingsSaver, which sends pnStatus.name,
        // never get null.
        return pnStatus == null ? PnStatus.OFF : pnStatus;
    }

    public void setPnStatus(PnStatus pnStatus) {
        this.pnStatus = pnStatus;
    }

    /**
     * Takes the server's values for this device.
     */
    public void updateFrom(Device other) {
        // androidId is left unchanged, so this device's equality and hash code stay the same when
        // it takes the server's values.
        deviceId = other.deviceId;
        name = other.name;
        pushToken = other.pushToken;
        pnStatus = other.pnStatus;
    }

    /**
     * Keeps the push status of this device on the device.
     */
    public static void savePnStatus(PnStatus status) {
        // The status is stored by enum name so that getSavedPnStatus can map it back with valueOf.
        AccountDeviceProvider.preferences().edit().putString(KEY_PN_STATUS, status.name()).apply();
    }

    /**
     * The push status kept on the device; OFF until one is saved.
     */
    public static PnStatus getSavedPnStatus() {
        return PnStatus.valueOf(AccountDeviceProvider.preferences().getString(KEY_PN_STATUS, PnStatus.OFF.name()));
    }

    public static void setPnStatusChanged(boolean changed) {
        AccountDeviceProvider.preferences().edit().putBoolean(KEY_PN_STATUS_CHANGED, changed).apply();
    }

    public static void setSettingsChanged(boolean changed) {
        AccountDeviceProvider.preferences().edit().putBoolean(KEY_SETTINGS_CHANGED, changed).apply();
    }

    /**
     * Keeps the server's ID of this device.
     */
    public static void setCurrentDeviceId(@Nullable String deviceId) {
        // Under SharedPreferences rules, a null ID removes the entry, and getCurrentDeviceId then
        // returns null.
        AccountDeviceProvider.preferences().edit().putString(KEY_CURRENT_DEVICE_ID, deviceId).apply();
    }

    @Nullable
    public static String getCurrentDeviceId() {
        return AccountDeviceProvider.preferences().getString(KEY_CURRENT_DEVICE_ID, null);
    }

    @Override
    public boolean equals(Object o) {
        // Only androidId counts. Two entries with different names or tokens but the same Android
        // ID are equal, and hashCode uses the same field, so they collapse into one in hash sets.
        return o instanceof Device && Objects.equals(androidId, ((Device) o).androidId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(androidId);
    }
}
