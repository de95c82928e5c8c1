package com.brivitra.patientengagement.core.permissions;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permissions a feature asks for together. A group whose permissions do not exist on
 * this Android version has none.
 */
public enum PermissionGroup {
    LOCATION(1, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    BACKGROUND_LOCATION(Build.VERSION_CODES.Q, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    BLUETOOTH(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
    NOTIFICATION(Build.VERSION_CODES.TIRAMISU, Manifest.permission.POST_NOTIFICATIONS);

    private final int minSdk;
    private final String[] permissions;

    PermissionGroup(int minSdk, String... permissions) {
        this.minSdk = minSdk;
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return Build.VERSION.SDK_INT >= minSdk ? permissions.clone() : new String[0];
    }
}
