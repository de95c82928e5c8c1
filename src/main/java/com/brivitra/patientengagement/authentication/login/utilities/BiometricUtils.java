package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import androidx.biometric.BiometricManager;

/**
 * Biometric sign-in on this device.
 */
public final class BiometricUtils {
    private BiometricUtils() {
    }

    /**
     * True when the device has strong biometrics enrolled.
     */
    public static boolean isBiometricAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
