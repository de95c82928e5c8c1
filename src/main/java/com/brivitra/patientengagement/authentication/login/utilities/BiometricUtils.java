/*
 * Checks whether strong biometrics can be used, and runs a biometric prompt bound to the cipher
 * that decrypts the device token. showBiometricPrompt first obtains the cipher from
 * AccountDeviceProvider, then shows a BiometricPrompt. Its outcome is reported to exactly one
 * IOnBiometricLogin callback, or to none when the user cancels. On success the result's crypto
 * object carries the cipher the prompt authorized.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;

import javax.crypto.Cipher;

import epic.mychart.android.library.utilities.AccountDeviceProvider;

/**
 * Biometric login: whether the device can use it, and the prompt that unlocks the cipher that
 * decrypts the device token (see AccountDeviceProvider).
 */
public final class BiometricUtils {
    /**
     * A private constructor, because the class only offers static helpers.
     */
    private BiometricUtils() {
    }

    /**
     * Hears the outcome of the biometric prompt.
     */
    public interface IOnBiometricLogin {
        void onFailure();

        void onMaxAttempts();

        void onPermanentLockout();

        void onBiometricsChanged();

        /**
         * The result's CryptoObject holds the cipher the user's biometric unlocked, ready for
         * decrypting.
         */
        void onSuccess(BiometricPrompt.AuthenticationResult result);
    }

    public static boolean isBiometricAvailable(Context context) {
        // Only strong (class 3) biometrics count, matching the authenticators the prompt allows.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static void showBiometricPrompt(Fragment fragment, String title, IOnBiometricLogin listener, String orgId) {
        Cipher cipher;
        try {
            cipher = AccountDeviceProvider.getTokenCipher(Cipher.DECRYPT_MODE);
        } catch (KeyPermanentlyInvalidatedException e) {
            listener.onBiometricsChanged();
            return;
        } catch (Exception e) {
            listener.onFailure();
            return;
        }
        // Callbacks run on the main thread's executor, so listeners may update the UI directly.
        BiometricPrompt prompt = new BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                switch (errorCode) {
                    // ERROR_LOCKOUT is the temporary lockout after too many attempts;
                    // ERROR_LOCKOUT_PERMANENT needs the device credential before biometrics work
                    // again.
                    case BiometricPrompt.ERROR_LOCKOUT:
                        listener.onMaxAttempts();
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        listener.onPermanentLockout();
                        break;
                    // Cancellations by the user, the Cancel button or the system reach no callback
                    // at all.
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                    case BiometricPrompt.ERROR_CANCELED:
                        break;
                    default:
                        listener.onFailure();
                        break;
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                listener.onSuccess(result);
            }
        });
        // When device credential is not an allowed authenticator, the builder requires negative
        // button text, so Cancel is always set here.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(fragment.getString(R.string.wp_generic_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        // Wrapping the cipher in a CryptoObject means the prompt's success unlocks this exact
        // cipher for use.
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
    }
}
