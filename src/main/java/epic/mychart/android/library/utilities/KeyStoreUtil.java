package epic.mychart.android.library.utilities;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;

/**
 * Keys in Android's keystore.
 */
public final class KeyStoreUtil {
    private KeyStoreUtil() {
    }

    /**
     * Creates an AES key under the alias in Android's keystore.
     *
     * @throws GeneralSecurityException when the keystore cannot make the key
     */
    public static void createKey(String alias, boolean userAuthenticationRequired) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(userAuthenticationRequired)
                .build());
        generator.generateKey();
    }
}
