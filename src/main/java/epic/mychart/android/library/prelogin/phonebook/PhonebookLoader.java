/*
 * Works out which organizations to offer and hands them to a listener. The first load returns a
 * one-entry list for a custom web server without any request, and otherwise fetches a JSON
 * phonebook and parses its Organizations array into WebServer entries; a failed request reaches
 * the listener as null. The second load wraps the first for callers that want a PhonebookResult of
 * WebServer objects, turning that null into onPhonebookError.
 */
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
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.customobjects.PhonebookResult;
import epic.mychart.android.library.utilities.PreferenceUtils;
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

    /**
     * Only static members; the class is never instantiated.
     */
    private PhonebookLoader() {
    }

    /**
     * The phonebook document: its organizations.
     */
    static final class Phonebook {
        /**
         * Gson fills each element as a WebServer through that class's serialized field names.
         */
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
            // The custom address itself becomes the only organization, carrying every supported
            // feature.
            List<IPEPhonebookEntry> entries = Collections.singletonList(WebServer.createCustomServer(manager.getCustomServerUrlValue()));
            // The listener is called before load returns, with no request made and both flags
            // false.
            listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(entries, false, false));
            return;
        }
        // Else the internal phonebook that the app preferences select, if any
        String internalPhonebook = PreferenceUtils.getString(MyChartManager.sPrefKeyPhoneBook);
        // Order of choice: a custom phonebook address, then the phonebook stored in preferences,
        // then DEFAULT_PHONEBOOK_URL when that preference is null or blank.
        String url = type == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK ? manager.getCustomServerUrlValue()
                : StringUtils.isNullOrWhiteSpace(internalPhonebook) ? DEFAULT_PHONEBOOK_URL : internalPhonebook;
        IWebService<Phonebook> webService = new WebService<>(false);
        webService.setUrl(url);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Phonebook.class, null));
        webService.setCompleteListener(phonebook -> {
            List<IPEPhonebookEntry> entries = new ArrayList<>();
            // A missing body or Organizations array gives an empty list, not an error.
            if (phonebook != null && phonebook.organizations != null) {
                entries.addAll(phonebook.organizations);
            }
            listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(entries, false, false));
        }).setErrorListener(exception -> listener.onWebServiceComplete(null));
        webService.run();
    }

    /**
     * Hears a phonebook load: its organizations' web servers, or the error.
     */
    public interface PhonebookCallback {
        /**
         * useCachedPhonebook and isAsyncCachedPhonebook receive the response's
         * retrieved-from-cache and cache-source-changed values.
         */
        void onPhonebookLoaded(PhonebookResult result, boolean useCachedPhonebook, boolean isAsyncCachedPhonebook);

        void onPhonebookError(PhonebookError error);
    }

    public static void load(Context context, PhonebookCallback callback) {
        load(context, response -> {
            if (response == null) {
                callback.onPhonebookError(new PhonebookError());
                return;
            }
            List<WebServer> servers = new ArrayList<>();
            for (IPEPhonebookEntry entry : response.getPhonebookEntries()) {
                // Only WebServer entries are kept; the other load builds every entry as a
                // WebServer, so none are dropped here.
                if (entry instanceof WebServer) {
                    servers.add((WebServer) entry);
                }
            }
            callback.onPhonebookLoaded(new PhonebookResult<>(servers), response.getRetrievedFromCache(), response.getCacheSourceChanged());
        });
    }
}
