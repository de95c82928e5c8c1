package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * This device as the account and the portal know it, the account tokens kept on it, and the
 * secondary login kept on it: the username it is set up for, the device token the server gave it
 * (encrypted under the token key in Android's keystore) and the organization that gave it, and the
 * passcode (kept as a salted hash). The login card's passcode and biometric logins read it too.
 */
public final class AccountDeviceProvider {
    /** Prefix of the key of a linked account's access token, kept as "token&&&expiryMillis". */
    public static final String ACCESS_TOKEN_KEY_PREFIX = "epic.mychart.android.library.utilities.AccountDeviceProvider#accesstoken";
    private static final String PREFERENCES_NAME = "AccountDeviceProvider";
    private static final String KEY_USERNAME = "PasscodeUsername";
    private static final String KEY_DEVICE_TOKEN = "DeviceToken";
    private static final String KEY_SALT = "Salt";
    private static final String KEY_PASSCODE = "Passcode";
    private static final String KEY_ORG_ID = "DeviceTokenOrgId";
    private static final String KEY_TOKEN_IV = "DeviceTokenIv";
    /** The alias of the token key in Android's keystore. */
    private static final String TOKEN_KEY_ALIAS = "MyChart_TokenKey";

    private static Device currentDevice;
    private static Context currentDeviceContext;

    private AccountDeviceProvider() {
    }

    /** The device's id, the same one the web services send; "" without an application component. */
    public static String getDeviceId() {
        IApplicationComponentAPI application = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return application == null ? "" : application.getDeviceUId();
    }

    public static String getStoredAccessToken(String key) {
        return PreferenceUtils.getString(ACCESS_TOKEN_KEY_PREFIX + key, "");
    }

    /** Forgets the access token of the linked account. */
    public static void clearLinkedAccount(String linkedId) {
        PreferenceUtils.remove(ACCESS_TOKEN_KEY_PREFIX + linkedId);
    }

    public static SharedPreferences preferences() {
        return application().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static Context application() {
        return WPAPIApplication.getApplication().getAndroidApplication();
    }

    /**
     * This device, with the push status kept on it; the same object until the application changes.
     */
    public static synchronized Device getCurrentDevice() {
        Context context = application();
        if (currentDevice == null || currentDeviceContext != context) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            currentDevice = new Device(Device.getCurrentDeviceId(), getDeviceInfo(), androidId, null, Device.getSavedPnStatus());
            currentDeviceContext = context;
        }
        return currentDevice;
    }

    /**
     * The name this device registers under.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Nullable
    public static String getSavedUsername() {
        return preferences().getString(KEY_USERNAME, null);
    }

    public static void setPasscodeUsername(@Nullable String username) {
        preferences().edit().putString(KEY_USERNAME, username).apply();
    }

    public static boolean hasToken() {
        return preferences().contains(KEY_DEVICE_TOKEN);
    }

    public static boolean hasPasscode() {
        return preferences().contains(KEY_PASSCODE);
    }

    public static boolean hasSalt() {
        return preferences().contains(KEY_SALT);
    }

    /**
     * Keeps the token the server gave this device for its secondary login, encrypted under a new
     * token key, and the organization signed in to.
     */
    public static void saveDeviceToken(@NonNull String token) throws GeneralSecurityException, IOException {
        String orgId = WebServer.current == null ? null : WebServer.current.getOrgId();
        KeyStoreUtil.createKey(TOKEN_KEY_ALIAS, false);
        Cipher cipher = getTokenCipher(Cipher.ENCRYPT_MODE);
        String encrypted = Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        preferences().edit().putString(KEY_DEVICE_TOKEN, encrypted).putString(KEY_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(KEY_SALT, salt()).putString(KEY_ORG_ID, orgId).apply();
    }

    /**
     * The AES/GCM cipher of the device token under the token key: encrypting draws a new IV,
     * decrypting uses the one kept with the token.
     *
     * @throws KeyPermanentlyInvalidatedException when the key or the kept IV is gone
     */
    public static Cipher getTokenCipher(int mode) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(TOKEN_KEY_ALIAS, null);
        String iv = preferences().getString(KEY_TOKEN_IV, null);
        if (key == null || (mode == Cipher.DECRYPT_MODE && iv == null)) {
            throw new KeyPermanentlyInvalidatedException();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        } else {
            cipher.init(mode, key);
        }
        return cipher;
    }

    /**
     * The device token, decrypted with the cipher; null when none is kept or it cannot be decrypted.
     */
    @Nullable
    public static String getDeviceToken(Cipher cipher) {
        String token = preferences().getString(KEY_DEVICE_TOKEN, null);
        try {
            return token == null ? null : new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Nullable
    public static String getDeviceTokenOrgId() {
        return preferences().getString(KEY_ORG_ID, null);
    }

    /**
     * The device token, when the passcode is the one kept; else null.
     */
    @Nullable
    public static String getPasscodeLoginToken(String passcode) {
        SharedPreferences preferences = preferences();
        String salt = preferences.getString(KEY_SALT, null);
        if (salt == null || !hash(salt, passcode).equals(preferences.getString(KEY_PASSCODE, null))) {
            return null;
        }
        try {
            return getDeviceToken(getTokenCipher(Cipher.DECRYPT_MODE));
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    /**
     * Keeps the passcode as a hash with this device's salt.
     */
    public static void savePasscode(Context context, String passcode) {
        String salt = salt();
        preferences().edit().putString(KEY_SALT, salt).putString(KEY_PASSCODE, hash(salt, passcode)).apply();
    }

    /**
     * Removes what the given keys keep.
     */
    public static void remove(String... keys) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    static void removePasscode() {
        remove(KEY_PASSCODE);
    }

    public static void removeToken() {
        remove(KEY_DEVICE_TOKEN, KEY_TOKEN_IV, KEY_SALT, KEY_ORG_ID);
    }

    public static void removeAll() {
        remove(KEY_USERNAME, KEY_DEVICE_TOKEN, KEY_TOKEN_IV, KEY_SALT, KEY_PASSCODE, KEY_ORG_ID);
    }

    private static String salt() {
        String salt = preferences().getString(KEY_SALT, null);
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return salt;
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
