package epic.mychart.android.library.prelogin.phonebook;

import android.content.Context;

import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Loads the phonebook of organizations: the custom server's when the custom server names a
 * phonebook, the custom web server alone when it names a web server, else the SDK's own phonebook.
 */
public final class PhonebookLoader {
    /**
     * The SDK's own phonebook.
     */
    public static final String DEFAULT_PHONEBOOK_URL = "https://prod1.server.example/app/orginfo.json";

    private PhonebookLoader() {
    }

    /**
     * The phonebook document: its organizations.
     */
    static final class Phonebook {
        @SerializedName("Organizations")
        List<WebServer> organizations;
    }

    /**
     * The listener hears the entries, or null when the phonebook could not be loaded.
     */
    public static void load(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener) {
        MyChartManager manager = MyChartManager.getMyChartManager();
        WebServer.CustomServerType type = WebServer.getCustomServerType();
        if (type == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            List<IPEPhonebookEntry> entries = Collections.singletonList(WebServer.createCustomServer(manager.getCustomServerUrlValue()));
            listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(entries, false, false));
            return;
        }
        String url = type == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK ? manager.getCustomServerUrlValue() : DEFAULT_PHONEBOOK_URL;
        IWebService<Phonebook> webService = new WebService<>(false);
        webService.setUrl(url);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Phonebook.class, null));
        webService.setCompleteListener(phonebook -> {
            List<IPEPhonebookEntry> entries = new ArrayList<>();
            if (phonebook != null && phonebook.organizations != null) {
                entries.addAll(phonebook.organizations);
            }
            listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(entries, false, false));
        }).setErrorListener(exception -> listener.onWebServiceComplete(null));
        webService.run();
    }
}
