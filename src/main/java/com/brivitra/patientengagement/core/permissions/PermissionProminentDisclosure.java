package com.brivitra.patientengagement.core.permissions;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;

/**
 * A disclosure the user must accept before the OS is asked for its permissions. Acceptance is
 * remembered, so each disclosure is shown until it has been accepted once.
 */
public enum PermissionProminentDisclosure {
    BACKGROUND_LOCATION(R.string.wp_permissions_prominent_disclosures_background_location,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    READ_HEALTH_DATA_IN_BACKGROUND(R.string.wp_permissions_prominent_disclosures_health_data_background,
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND");

    private static final String PREFERENCES = "PermissionProminentDisclosure";

    @StringRes
    private final int messageId;
    private final String[] permissions;

    PermissionProminentDisclosure(@StringRes int messageId, String... permissions) {
        this.messageId = messageId;
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions.clone();
    }

    /** The disclosure that must precede a request for this permission, or null if none. */
    @Nullable
    public static PermissionProminentDisclosure getDisclosureForPermission(@NonNull String permission) {
        for (PermissionProminentDisclosure disclosure : values()) {
            for (String p : disclosure.permissions) {
                if (p.equals(permission)) {
                    return disclosure;
                }
            }
        }
        return null;
    }

    /** The text to show, or null once the user has accepted it. */
    @Nullable
    public String getProminentDisclosure(@NonNull Context context) {
        return isAccepted(context) ? null : context.getString(messageId);
    }

    public void markProminentDisclosureAccepted(@NonNull Context context) {
        preferences(context).edit().putBoolean(name(), true).apply();
    }

    private boolean isAccepted(Context context) {
        return preferences(context).getBoolean(name(), false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
