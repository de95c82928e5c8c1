package epic.mychart.android.library.prelogin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * The SDK's organization: the server that the user signed in to.
 */
public class WebServer implements IPEOrganization {
    /**
     * The server of the current login, under which the session's contexts are kept; null when signed out.
     */
    @Nullable
    public static WebServer CONTEXT_KEY;

    private final IPEOrganization mOrganization;

    public WebServer(@NonNull IPEOrganization organization) {
        mOrganization = organization;
    }

    @Override
    public String getIdentifier() {
        return mOrganization.getIdentifier();
    }

    @Nullable
    @Override
    public String getWebsiteName() {
        return mOrganization.getWebsiteName();
    }

    @Nullable
    @Override
    public String getMyChartBrandName() {
        return mOrganization.getMyChartBrandName();
    }

    @Override
    public boolean isFeatureAvailable(@NonNull SupportedFeature feature) {
        return mOrganization.isFeatureAvailable(feature);
    }

    /**
     * Whether appointment arrival also uses Bluetooth; the organization's data has no such switch, so it is off.
     */
    public boolean isBluetoothLocationServicesSwitchEnabled() {
        return false;
    }

    @Nullable
    @Override
    public IPETheme getTheme() {
        return mOrganization.getTheme();
    }

    @Nullable
    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        return mOrganization.getSamlLoginDomainToUseForCookiesToPersist();
    }

    /** The organization's name from its phonebook entry, or null without one. (Health links, issue 14.) */
    @Nullable
    public String getOrganizationName() {
        return mOrganization instanceof IPEPhonebookEntry ? ((IPEPhonebookEntry) mOrganization).getOrganizationName() : null;
    }
}
