package epic.mychart.android.library.prelogin;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The user's saved organizations: their org ids, in the order the user keeps them.
 */
final class PreferredProviderStore {
    private static final String KEY_ORG_IDS = "PreferredProviderStore#OrgIds";

    private PreferredProviderStore() {
    }

    @NonNull
    static List<String> getPreferredOrgIds() {
        String stored = PreferenceUtils.getString(KEY_ORG_IDS);
        List<String> orgIds = new ArrayList<>();
        if (stored != null && !stored.isEmpty()) {
            orgIds.addAll(Arrays.asList(stored.split(",")));
        }
        return orgIds;
    }

    /** Keeps the given servers' org ids, in their order. */
    static void savePreferredServers(@NonNull List<?> servers) {
        List<String> orgIds = new ArrayList<>();
        for (Object server : servers) {
            orgIds.add(((WebServer) server).getOrgId());
        }
        PreferenceUtils.putString(KEY_ORG_IDS, String.join(",", orgIds));
    }

    /** Appends the server's org id unless it is kept already. */
    static void add(@NonNull WebServer server) {
        List<String> orgIds = getPreferredOrgIds();
        if (!orgIds.contains(server.getOrgId())) {
            orgIds.add(server.getOrgId());
            PreferenceUtils.putString(KEY_ORG_IDS, String.join(",", orgIds));
        }
    }
}
