package epic.mychart.android.library.accountsettings;

import androidx.annotation.NonNull;

import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.general.WPUser;

/**
 * Registers this device for the user's passcode login, confirming the user's password.
 */
public final class AddDeviceService {
    /**
     * Told the server's AddDeviceResponse (as JSON), or why the request failed.
     */
    public interface AddDeviceCallback {
        void onResponse(String response);

        void onError(ErrorInfo error);
    }

    private AddDeviceService() {
    }

    public static void addDevice(WPUser user, String password, String deviceName, @NonNull AddDeviceCallback callback) {
        SettingsSaver.addDevice(user == null ? "" : user.getUsername(), password == null ? "" : password, deviceName, new SettingsSaver.Callback() {
            @Override
            public void onSaved(@NonNull String data) {
                callback.onResponse(data);
            }

            @Override
            public void onError(@NonNull PhonebookError info) {
                callback.onError(new ErrorInfo(info));
            }
        });
    }
}
