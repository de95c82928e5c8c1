package epic.mychart.android.library.prelogin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.classes.WPAPIApplication;

/**
 * The user's saved organizations, the ones the login screen offers: their org ids in the order the
 * user keeps them, in the login's own store ("_sys", Preference_Webservers: "A^B^").
 */
final class PreferredProviderStore {
    private static final String PREF_WEBSERVERS = "Preference_Webservers";

    private PreferredProviderStore() {
    }

    private static Context context() {
        return WPAPIApplication.getApplication().getAndroidApplication();
    }

    @NonNull
    static List<String> getPreferredOrgIds() {
        String stored = context().getSharedPreferences("_sys", Context.MODE_PRIVATE).getString(PREF_WEBSERVERS, "");
        return new ArrayList<>(StringUtils.parseDelimited(stored, '^'));
    }

    /** Keeps the given servers' org ids, in their order. */
    static void savePreferredServers(@NonNull List<?> servers) {
        StringBuilder orgIds = new StringBuilder();
        for (Object server : servers) {
            orgIds.append(((WebServer) server).getOrgId()).append('^');
        }
        context().getSharedPreferences("_sys", Context.MODE_PRIVATE).edit().putString(PREF_WEBSERVERS, orgIds.toString()).commit();
    }

    /** Appends the server's org id unless it is kept already. */
    static void add(@NonNull WebServer server) {
        OrganizationLoginHelper.Companion.addWebServerToPreferred(context(), server.getOrgId());
    }
}
