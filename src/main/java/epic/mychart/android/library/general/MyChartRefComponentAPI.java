package epic.mychart.android.library.general;

import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

/**
 * The SDK's part as the MyChart reference application.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI {

    /**
     * Expires every cookie that the web views hold for the domain, over http and https.
     */
    @Override
    public void clearCookiesInDomain(@NonNull String domain, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String scheme : new String[]{"https://", "http://"}) {
            String url = scheme + domain;
            String cookies = cookieManager.getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                String name = cookie.split("=", 2)[0].trim();
                cookieManager.setCookie(url, name + "=; Max-Age=0; Domain=" + domain + "; Path=/");
            }
        }
        if (flush) {
            cookieManager.flush();
        }
    }

    /**
     * The SDK's screens keep their own tool bars.
     */
    @Override
    public boolean shouldHideToolBar() {
        return false;
    }
}
