/*
 * Wraps the portal's JSON web services for linked health sources: loading account info, creating
 * linked ids, unlinking devices, removing linked data and uploading readings. patientWebService
 * picks the active patient's context (else the signed-in user's) and that user's server, then
 * buildWebService assembles the URL, user agent, authorization and JSON processors. uploadReadings
 * instead takes a server URL and builds with no user context, so it needs no signed-in user and
 * sends no authorization header. Each call sets its complete and error listeners and then runs;
 * errors reach callbacks as a PhonebookError built from the exception message. The Google token
 * helpers keep access tokens in preferences and exchange auth codes on a worker thread, answering
 * on the main thread.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowValueType;
import epic.mychart.android.library.utilities.AccountDeviceProvider;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The portal's health-data web services: the linked-source info of the signed-in patient, linked
 * ids, reading uploads (also from the background job, which names the server and linked id) and
 * unlinking devices.
 */
public final class HealthDataUploader {
    /**
     * Holds only static helpers and is never created.
     */
    private HealthDataUploader() {
    }

    /**
     * Loaded means the account info is already stored in ExternalAccountInfo when onLoaded runs.
     */
    public interface LoadCallback {
        void onLoaded();

        void onLoadFailed(PhonebookError error);
    }

    /**
     * onSucceeded gets the new linked id from createLinkedId, or the device id from unlinkDevice.
     */
    public interface UploadCallback {
        void onFailed(PhonebookError error);

        void onSucceeded(String result);
    }

    /**
     * Answers to exchangeAuthCode, always delivered on the main thread.
     */
    public interface TokenCallback {
        void onTokensReceived(TokenRecord result);

        void onFailed();
    }

    /** Gets the portal's answer to an upload: null when it could not be reached. */
    public interface UploadResultListener {
        void onResult(@Nullable JsonObject response);
    }

    /**
     * Read from the app's string resources, as is the secret below.
     */
    public static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /** Loads the source's account of the current patient and keeps it in {@link ExternalAccountInfo}. */
    public static void loadAccountInfo(String linkedId, FlowsheetReadingExternalSource source, LoadCallback callback) {
        // Sent to the server of the current patient's context with its authorization.
        IWebService<JsonObject> webService = patientWebService("LoadExternalAccountInfo");
        webService.addParameter("LinkedId", linkedId);
        webService.addParameter("Source", source.getValue());
        webService.setCompleteListener(response -> {
            // The parsed info is stored before onLoaded, so the callback can read it from
            // ExternalAccountInfo.
            ExternalAccountInfo.put(parseAccountInfo(source, response));
            callback.onLoaded();
        }).setErrorListener(e -> callback.onLoadFailed(new PhonebookError(e.getMessage()))).run();
    }

    /**
     * Rows, LinkedDevices, IsLinked, IsConfirmed and MaxSyncDays must be present; only Unit and
     * Version are optional.
     */
    private static ExternalAccountInfo parseAccountInfo(FlowsheetReadingExternalSource source, JsonObject response) {
        JsonArray rows = response.getAsJsonArray("Rows");
        // Row ids keep the order of the response's Rows array.
        int[] rowTypes = new int[rows.size()];
        HashMap<Integer, String> rowUnits = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            rowTypes[i] = row.get("Id").getAsInt();
            // Rows without a Unit have no entry in rowUnits.
            if (row.has("Unit")) {
                rowUnits.put(rowTypes[i], row.get("Unit").getAsString());
            }
        }
        List<LinkedDevice> devices = new ArrayList<>();
        for (JsonElement element : response.getAsJsonArray("LinkedDevices")) {
            JsonObject device = element.getAsJsonObject();
            // A device without a Version gets a null version.
            devices.add(new LinkedDevice(device.get("DeviceId").getAsString(), device.get("Name").getAsString(),
                    device.has("Version") ? device.get("Version").getAsString() : null, device.get("IsAndroid").getAsBoolean()));
        }
        ExternalAccountInfo.LinkStatus status = new ExternalAccountInfo.LinkStatus(
                response.get("IsLinked").getAsBoolean(), response.get("IsConfirmed").getAsBoolean());
        return new ExternalAccountInfo(source, rowTypes, rowUnits, response.get("MaxSyncDays").getAsInt(), status, devices);
    }

    /** Asks the portal for a new linked id of this device and the source. */
    public static void createLinkedId(FlowsheetReadingExternalSource source, UploadCallback callback) {
        IWebService<JsonObject> webService = patientWebService("CreateLinkedId");
        webService.addParameter("Source", source.getValue());
        // Pairs the stable device id with the device model, so the portal can list the device by
        // name.
        webService.addParameter("DeviceId", AccountDeviceProvider.getDeviceId());
        webService.addParameter("DeviceName", Build.MODEL);
        // The new linked id is read from the answer's LinkedId field.
        webService.setCompleteListener(response -> callback.onSucceeded(response.get("LinkedId").getAsString()))
                .setErrorListener(e -> callback.onFailed(new PhonebookError(e.getMessage()))).run();
    }

    /** Unlinks the device from the source on the portal. */
    public static void unlinkDevice(String deviceId, FlowsheetReadingExternalSource source, @Nullable UploadCallback callback) {
        IWebService<JsonObject> webService = patientWebService("UnlinkDevice");
        webService.addParameter("DeviceId", deviceId);
        webService.addParameter("Source", source.getValue());
        // The callback is optional; with none, success and failure are both ignored.
        webService.setCompleteListener(response -> {
            if (callback != null) {
                callback.onSucceeded(deviceId);
            }
        }).setErrorListener(e -> {
            if (callback != null) {
                callback.onFailed(new PhonebookError(e.getMessage()));
            }
        }).run();
    }

    static void removeLinkedData(String linkedId) {
        // Runs without listeners, so its result and any error are not reported to the caller.
        IWebService<JsonObject> webService = patientWebService("RemoveLinkedData");
        webService.addParameter("LinkedId", linkedId);
        webService.run();
    }

    /**
     * Uploads the readings as flowsheet values to the server at serverUrl, for the linked id of this
     * device. It needs no signed-in user, so the background job can run it.
     */
    public static void uploadReadings(String serverUrl, String deviceId, String linkedId, Map readings,
                                      boolean wifiOnly, String rowsText, boolean isManualSync,
                                      FlowsheetReadingExternalSource source, UploadResultListener listener) {
        // No user context is passed, so no authorization or device header is sent; the server URL
        // and linked id must come from the caller.
        IWebService<JsonObject> webService = buildWebService(serverUrl, "UploadFlowsheetReadings", null);
        webService.addParameter("DeviceId", deviceId);
        webService.addParameter("LinkedId", linkedId);
        webService.addParameter("Source", source.getValue());
        webService.addParameter("WifiOnly", wifiOnly);
        // rowsText is the joined row-id text that the sync service builds with joinIds.
        webService.addParameter("Rows", rowsText);
        webService.addParameter("IsManualSync", isManualSync);
        List<Map<String, Object>> values = new ArrayList<>();
        // The map's keys are ignored; every reading of every list is sent in one flat array.
        for (Object list : readings.values()) {
            for (FlowsheetReading reading : (List<FlowsheetReading>) list) {
                Map<String, Object> value = new HashMap<>();
                value.put("Type", reading.getFlowsheetType());
                // Dates are sent as epoch milliseconds.
                value.put("Date", reading.getDate().getTime());
                // STRING rows send their text value; other rows send their numeric value converted
                // to text.
                value.put("Value", reading.getValueType() == FlowsheetRowValueType.STRING
                        ? reading.getStringValue() : String.valueOf(reading.getValue()));
                // The unit goes as its enum name, or empty text when the reading has none.
                value.put("Unit", reading.getUnit() == null ? "" : reading.getUnit().name());
                value.put("SourceId", reading.getSourceId());
                values.add(value);
            }
        }
        webService.addParameter("Readings", values);
        // A network error gives null, which processSyncResult reports as TIMEOUT; any other error
        // gives an empty object with no Status field.
        webService.setCompleteListener(listener::onResult).setErrorListener(e ->
                listener.onResult(e.getType() == WebServiceExceptionType.WebNetworkError ? null : new JsonObject())).run();
    }

    /**
     * Keeps a Google access token for the key as "token&&&expiryMillis", the form the sync task reads.
     *
     * @param expiresIn the token's lifetime in seconds
     */
    public static void saveAccessToken(String key, String accessToken, long expiresIn) {
        // expiresIn is in seconds: 3600 gives an expiry 3,600,000 ms from now.
        long expiry = System.currentTimeMillis() + expiresIn * 1000;
        // Keyed by the access-token prefix plus key, with the expiry after the separator.
        PreferenceUtils.putString(AccountDeviceProvider.ACCESS_TOKEN_KEY_PREFIX + key, accessToken + "&&&" + expiry);
    }

    /** Exchanges a Google server auth code for the tokens off the main thread. */
    public static void exchangeAuthCode(Activity activity, String orgId, String clientId, String clientSecret,
                                        String authCode, TokenCallback callback) {
        // Posting through the main looper makes both callbacks run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is made for each exchange.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                TokenRecord record = GoogleFitClient.exchangeAuthCode(clientId, clientSecret, authCode);
                // The network exchange runs on the worker thread, never on the caller's.
                handler.post(() -> callback.onTokensReceived(record));
            } catch (Exception e) {
                // Any exception becomes onFailed, with no details.
                handler.post(callback::onFailed);
            }
        });
        // shutdown lets the queued exchange finish and then ends the thread.
        executor.shutdown();
    }

    private static IWebService<JsonObject> patientWebService(String endpoint) {
        // The active patient context comes first; the signed-in user's context is used only when
        // none is active.
        UserContext userContext = WPUser.getActivePatientContext();
        if (userContext == null) {
            userContext = WPUser.getUserContext();
        }
        // With no user, or a user with no Interconnect URL, the global Interconnect URL is used.
        String apiServerUrl = userContext != null && userContext.getUser() != null
                ? userContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;
        String baseUrl = StringUtils.isNullOrWhiteSpace(apiServerUrl)
                ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerUrl;
        return buildWebService(baseUrl, endpoint, userContext);
    }

    private static IWebService<JsonObject> buildWebService(String baseUrl, String endpoint, @Nullable UserContext userContext) {
        IWebService<JsonObject> webService = new WebService<>(true);
        // The suffix "_2020" is appended to the base text itself, then "-1" and the endpoint are
        // added as encoded path segments; a base B with endpoint CreateLinkedId gives
        // B_2020/-1/CreateLinkedId.
        webService.setUrl(Uri.parse(baseUrl + "_2020").buildUpon().appendEncodedPath("-1/" + endpoint).build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // Only requests with a user send the authorization and device-id headers.
        if (userContext != null && userContext.getUser() != null) {
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response processor gets the same user context, or null for uploads.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject.class, userContext));
        return webService;
    }
}
