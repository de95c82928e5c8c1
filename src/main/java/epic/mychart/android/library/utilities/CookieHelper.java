package epic.mychart.android.library.utilities;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.WebUtil;

/**
 * Cookie helpers of the SDK's web views.
 */
public final class CookieHelper {
    private CookieHelper() {
    }

    /**
     * Clears the cookies of the URL's domain; nothing without a domain.
     * @param flush whether the cleared cookies are written out at once.
     */
    public static void clearCookies(@Nullable String url, boolean flush) {
        String domain = WebUtil.getDomainFromUrl(url);
        IMyChartRefComponentAPI refApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (domain != null && refApi != null) {
            refApi.clearCookiesInDomain(domain, flush);
        }
    }
}
