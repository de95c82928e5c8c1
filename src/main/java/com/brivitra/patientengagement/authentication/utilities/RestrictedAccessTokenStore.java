/*
 * Tokens live in a private SharedPreferences file as Gson JSON keyed by the token type's name, so
 * saving a type replaces the earlier token of that type. Reads and removals reach the file through
 * the application API's context: they answer null or do nothing while no application API is
 * registered. Saving uses the context the caller passes instead.
 */
package com.brivitra.patientengagement.authentication.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.models.RestrictedAccessToken;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType;
import com.brivitra.patientengagement.core.component.util.ComponentAPIsKt;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * The restricted-access tokens kept on the device, one of each type.
 */
public final class RestrictedAccessTokenStore {
    private static final String PREFERENCES = "RestrictedAccessTokenStore";

    private RestrictedAccessTokenStore() {
    }

    @Nullable
    private static SharedPreferences preferences() {
        // Null when no application API is registered, which makes getToken answer null and
        // removeToken do nothing.
        IApplicationComponentAPI applicationApi = ComponentAPIsKt.getApplicationApi();
        return applicationApi != null ? applicationApi.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }

    @Nullable
    public static RestrictedAccessToken getToken(RestrictedAccessTokenType type) {
        SharedPreferences preferences = preferences();
        // The key is the enum constant's name, so renaming a constant leaves tokens saved under
        // the old name unread.
        String json = preferences != null ? preferences.getString(type.name(), null) : null;
        // Stored JSON that does not parse makes Gson throw rather than return null.
        return json != null ? GsonUtil.getGson().fromJson(json, RestrictedAccessToken.class) : null;
    }

    /**
     * @param orgId the organization the token must be for; null for any
     */
    public static boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, @Nullable String orgId) {
        RestrictedAccessToken token = getToken(type);
        // For example, a stored token for org "A" answers false for "B", true for "A", and true
        // for null, provided hasValues holds.
        return token != null && token.hasValues() && (orgId == null || StringUtils.isEqual(orgId, token.getOrgId()));
    }

    public static void removeToken(RestrictedAccessTokenType type) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            // apply updates the in-memory preferences at once, so a later getToken already sees
            // the removal.
            preferences.edit().remove(type.name()).apply();
        }
    }

    /**
     * Keeps the token for the organization; the device's name is the name it logs in under.
     */
    public static void saveToken(Context context, RestrictedAccessTokenType type, String token, String deviceName, String orgId) {
        // The device name is stored in the token's username slot.
        RestrictedAccessToken restrictedAccessToken = new RestrictedAccessToken(type, token, deviceName, orgId);
        // This uses the same file name as preferences(), so getToken reads back what is saved
        // here.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(type.name(), GsonUtil.getGson().toJson(restrictedAccessToken)).apply();
    }
}
