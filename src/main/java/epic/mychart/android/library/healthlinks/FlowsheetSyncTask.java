package epic.mychart.android.library.healthlinks;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.health.connect.client.HealthConnectClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthException;

import epic.mychart.android.library.googlefit.GoogleFitValueType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowValueType;
import epic.mychart.android.library.trackmyhealth.FlowsheetSourceUtils;
import epic.mychart.android.library.utilities.AccountDeviceProvider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A synchronization task that syncs the newest health data from a particular source.
 */
public class FlowsheetSyncTask extends AsyncTask<Void, Void, Map<Integer, List<FlowsheetReading>>> {

    /**
     * Exactly one method runs per task, from onPostExecute: onSyncDone(false) for a null result,
     * onSyncDone(true) for an empty map, and onDataReady otherwise.
     */
    interface SyncCallback {
        void onDataReady(Map<Integer, List<FlowsheetReading>> data, Map<Integer, String> pageTokens);
        void onSyncDone(boolean success);
    }

    /**
     * Held weakly so the task does not keep the Context alive; contextRef.get() can return null by
     * the time it is passed to the readers and error reports.
     */
    private final WeakReference<Context> contextRef;
    private final int[] requestedTypes;
    private final int lookbackDays;
    private final SyncCallback callback;
    /**
     * Filled while fetching, keyed by flowsheet type, and handed to onDataReady with the readings.
     */
    private final HashMap<Integer, String> nextPageTokens;
    /**
     * Holds the FHIR URL; it is only passed on to the readers and error reports.
     */
    private final String userKey;
    private final String tokenKey;
    private final String refreshToken;
    private final String clientId;
    private final String clientSecret;
    @Nullable
    private final Network network;
    private final FlowsheetReadingExternalSource source;
    @Nullable
    private HealthConnectClient healthConnectClient;

    // Overrides the default GoogleFit unit for a given health data type to be a different unit in the GoogleFit SDK.
    private final Map<Integer, String> unitOverrides = new HashMap<>();

    /**
     * Checks if two FlowsheetReadings have values on the same local date
     * @param a The first FlowsheetReading to check
     * @param b The second FlowsheetReading to check
     * @return Whether the two readings occur on the same date
     */
    private boolean isSameDay(@NonNull final FlowsheetReading a, @NonNull final FlowsheetReading b) {
        return DateUtil.isSameDay(a.getDate(), b.getDate());
    }

    /**
     * Constructor. Creates a task that gets data from an external source.
     * @param context The context
     * @param fhirUrl The FHIR server URL, passed along with reported errors
     * @param tokenKey The identifier for the account access token
     * @param refreshToken The refresh token for the account
     * @param clientId The client id, from the developer console, used during auth
     * @param clientSecret The client secret, from the developer console, used during auth
     * @param lookbackDays How many days back to look for data
     * @param requestedTypes The flowsheet measurement types that are requested to be synced
     * @param network The network to perform this sync on
     * @param source The enumeration representing which health data source this
     *               FlowsheetSyncTask will fetch data from
     * @param callback The SyncCallback
     */
    FlowsheetSyncTask(final Context context, final String fhirUrl, final String tokenKey,
                      final String refreshToken, final String clientId,
                      final String clientSecret, final int lookbackDays,
                      final int[] requestedTypes, final Map<Integer, String> unitOverrides,
                      @Nullable final Network network, final FlowsheetReadingExternalSource source,
                      final SyncCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.userKey = fhirUrl;
        this.tokenKey = tokenKey;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.lookbackDays = lookbackDays;
        this.requestedTypes = requestedTypes;
        // Copies the entries so later changes to the caller's map do not reach this task; a null
        // map throws here.
        this.unitOverrides.clear();
        this.unitOverrides.putAll(unitOverrides);
        this.network = network;
        this.source = source;
        // Only the Health Connect source gets a client; for Google Fit it stays null and is never
        // read.
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            try {
                healthConnectClient = HealthConnectClient.getOrCreate(context);
            } catch (UnsupportedOperationException | IllegalStateException e) {
                // Health Connect is unavailable: the client stays null and the sync fails.
            }
        }
        nextPageTokens = new HashMap<>();
        this.callback = callback;

        // Retrieve the shared preference context in order to read/write shared preferences later
        PreferenceUtils.initialize(context);
    }

    /**
     * Gets the key for the Last Sync shared preference
     *
     * @param tokenKey The account's identification
     * @return The key for the preference
     */
    private static String lastSyncKey(final String tokenKey) {
        // One value per account.
        return "Last Sync" + tokenKey;
    }

    /**
     * Gets the time of the last successful sync for this account
     * @param tokenKey The account identification
     * @return The time of the last successful sync for this account
     */
    static long getLastSync(final String tokenKey) {
        // 0 when no sync has been saved for this account.
        return PreferenceUtils.getLong(lastSyncKey(tokenKey), 0L);
    }

    /**
     * Updates the time of the last successful sync for this account
     * @param tokenKey The account identification
     * @param newTime The new time to save
     */
    static void setLastSync(final String tokenKey, final long newTime) {
        PreferenceUtils.putLong(lastSyncKey(tokenKey), newTime);
    }

    /**
     * Gets the key for the Last Reading shared preference
     *
     * @param tokenKey The account's identification
     * @param flowsheetType The health data type ID
     * @return The key for this preference
     */
    private static String lastReadingKey(final String tokenKey, final int flowsheetType) {
        // One value per account and flowsheet type.
        return "Last Reading" + tokenKey + flowsheetType;
    }

    /**
     * Gets the time of the last reading for this account and health data type.
     * {@link #commitTempLastReading(String, int)} overwrites it with the max of this value
     * and the temporary last reading time.
     * @param tokenKey The account identification
     * @param flowsheetType The health data type
     * @return The time of the last reading for this account and this health data type
     */
    static long getLastReading(final String tokenKey, final int flowsheetType) {
        // 0 when nothing is stored, so every fetched reading counts as newer.
        return PreferenceUtils.getLong(lastReadingKey(tokenKey, flowsheetType), 0L);
    }

    /**
     * Updates the time of the last reading for this account and health data type.
     * @param tokenKey The account identification
     * @param type The health data type
     * @param newTime The new time to save
     */
    static void setLastReading(final String tokenKey, final int type, final long newTime) {
        PreferenceUtils.putLong(lastReadingKey(tokenKey, type), newTime);
    }

    /**
     * Gets the key for the Temporary Last Reading shared preference
     *
     * @param tokenKey The account's identification
     * @param flowsheetType The health data type ID
     * @return The key for the preference
     */
    private static String tempLastReadingKey(final String tokenKey, final int flowsheetType) {
        return "Temporary Last Reading" + tokenKey + flowsheetType;
    }

    /**
     * Gets the temporary last reading value. This is maxed with the actual last reading
     * time and saved as the last reading when {@link #commitTempLastReading(String, int)} is called.
     * @param tokenKey The account identification
     * @param flowsheetType The health data type
     * @return The temporary last reading value
     */
    static long getTempLastReading(final String tokenKey, final int flowsheetType) {
        return PreferenceUtils.getLong(tempLastReadingKey(tokenKey, flowsheetType), 0L);
    }

    /**
     * Staged value written after each fetch; only commitTempLastReading moves it into the last
     * reading.
     */
    static void setTempLastReading(final String tokenKey, final int type, final long newTime) {
        PreferenceUtils.putLong(tempLastReadingKey(tokenKey, type), newTime);
    }

    /**
     * After removal getTempLastReading returns 0, so a following commit keeps the stored last
     * reading unchanged.
     */
    static void clearTempLastReading(final String tokenKey, final int flowsheetType) {
        PreferenceUtils.remove(tempLastReadingKey(tokenKey, flowsheetType));
    }

    /**
     * Saves the largest value of tempLastReading and lastReading to lastReading.
     * Called once complete data is uploaded for a completed sync.
     * @param tokenKey The account identification
     * @param flowsheetType The health data type
     */
    static void commitTempLastReading(final String tokenKey, final int flowsheetType) {
        final long lastReading = getLastReading(tokenKey, flowsheetType);
        final long tempLastReading = getTempLastReading(tokenKey, flowsheetType);
        // The last reading never moves backwards: stored 5000 and staged 4000 keeps 5000.
        setLastReading(tokenKey, flowsheetType, Math.max(lastReading, tempLastReading));
    }

    /**
     * Starts a sync using HealthConnect
     * @param context The context to use to build this HealthConnectClient
     * @param fhirUrl The FHIR URL, passed along with reported errors
     * @param tokenKey The user's identity token
     * @param lookbackDays How far back to look
     * @param flowsheetTypes The flowsheet types to look for
     * @param unitOverrides The flowsheet type ID to units
     * @param network The network
     * @param callback The callback to run
     */
    public static void startHealthConnectSync(final Context context,
                                              final String fhirUrl,
                                              final String tokenKey,
                                              final int lookbackDays,
                                              final int[] flowsheetTypes,
                                              final Map<Integer, String> unitOverrides,
                                              final Network network,
                                              final SyncCallback callback) {
        // The Health Connect path never reads the refresh token or client credentials, so they are
        // null here.
        new FlowsheetSyncTask(context, fhirUrl, tokenKey, null, null, null, lookbackDays,
                flowsheetTypes, unitOverrides, network,
                FlowsheetReadingExternalSource.HEALTH_CONNECT, callback).execute();
    }

    /**
     * Starts a sync using Google Fit
     * @param context The context
     * @param fhirUrl The FHIR URL, passed along with reported errors
     * @param tokenKey The user's identity token
     * @param lookbackDays How far back to look
     * @param flowsheetTypes The flowsheet types to look for
     * @param unitOverrides The flowsheet type ID to units
     * @param network The network to perform this sync on
     * @param callback The callback to run
     */
    public static void startGoogleFitSync(final Context context,
                                          final String fhirUrl,
                                          final String tokenKey,
                                          final String refreshToken,
                                          final String clientId,
                                          final String clientSecret,
                                          final int lookbackDays,
                                          final int[] flowsheetTypes,
                                          final Map<Integer, String> unitOverrides,
                                          final Network network,
                                          final SyncCallback callback) {
        new FlowsheetSyncTask(context, fhirUrl, tokenKey, refreshToken, clientId, clientSecret,
                lookbackDays, flowsheetTypes, unitOverrides, network,
                FlowsheetReadingExternalSource.GOOGLE_FIT, callback).execute();
    }

    /**
     * Executes a sync with the configured source's data.
     * This method runs in a background thread.
     * @return A map from a flowsheet type to a list of FlowsheetReadings
     */
    @Override
    protected Map<Integer, List<FlowsheetReading>> doInBackground(final Void... unused) {
        // A null result makes onPostExecute report a failed sync.
        if (StringUtils.isNullOrWhiteSpace(tokenKey) || requestedTypes == null
                || requestedTypes.length == 0) {
            return null;
        }

        boolean canCombineBP = false;
        final Set<Integer> requestedSet =
                Arrays.stream(requestedTypes).boxed().collect(Collectors.toSet());
        // Combined readings (32105) are built only when all three types are requested.
        if (requestedSet.contains(32105) && requestedSet.contains(32007)
                && requestedSet.contains(32008)) {
            canCombineBP = true;
        }

        // The fetched types come from getSyncTypes and can differ from the requested ones.
        final int[] flowsheetTypes = FlowsheetSourceUtils.getSyncTypes(requestedTypes);
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            if (healthConnectClient == null) {
                return null; // Failed to create the client
            }
            final Map<Integer, List<FlowsheetReading>> result = HealthConnectUtils.readFlowsheets(contextRef.get(),
                    userKey, tokenKey, lookbackDays, flowsheetTypes, unitOverrides,
                    healthConnectClient, nextPageTokens);
            // An empty map is still returned, and onPostExecute treats it as a successful sync.
            if (result.isEmpty()) {
                RowNameFormatter.reportNoData(contextRef.get(), userKey);
            } else if (canCombineBP) {
                final List<FlowsheetReading> syst = result.get(32007);
                final List<FlowsheetReading> dias = result.get(32008);
                final List<FlowsheetReading> combined = new ArrayList<>();
                if (syst == null || dias == null) {
                    // BP_SYSTOLIC_TEXT and/or BP_DIASTOLIC_TEXT were not received
                } else {
                    // Pairs readings by position, so the i-th 32007 and 32008 entries must belong
                    // to the same measurement.
                    for (int i=0; i<syst.size(); i++) {
                        combined.add(buildCombinedReading(syst.get(i), dias.get(i)));
                    }
                }
                // 32105 is added only when at least one pair was built.
                if (!combined.isEmpty()) {
                    result.put(32105, combined);
                }
            }
            return result;
        }
        // The Google Fit path cannot get an access token without a refresh token.
        if (StringUtils.isNullOrWhiteSpace(refreshToken)) {
            return null;
        }

        boolean nullResult = true;
        final Map<Integer, List<FlowsheetReading>> flowsheetHashMap = new HashMap<>();
        final Date now = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // The window starts lookbackDays calendar days before now at the same time of day; for 7,
        // readings ending more than 7 days ago are dropped.
        calendar.add(Calendar.DATE, -lookbackDays);
        final Date tempLastSync = calendar.getTime();
        final Set<String> startedTypes = new HashSet<>();
        // Read once before the loop; a type with no stored token gets null, which is handled as a
        // first fetch.
        final Map<Integer, String> pageTokens =
                PageTokenStore.loadPageTokens(tokenKey, flowsheetTypes);
        for(int type : flowsheetTypes) {
            // Don't run multiple sync requests for the same data set. (Ex: BP Text and BP Combined)
            final String convertedType = GoogleFitTypes.getDataTypeName(type);
            // The first flowsheet type in getSyncTypes order wins; later types that share its
            // Google Fit data type are skipped.
            if (startedTypes.contains(convertedType)) {
                continue;
            }
            startedTypes.add(convertedType);
            try{
                List<FlowsheetReading> flowsheetReadings = fetchGoogleFitReadings(tempLastSync, now,
                        type, pageTokens.get(type));
                if(!flowsheetReadings.isEmpty()) {
                    nullResult = false;
                    if (type == 32007) {
                        if (canCombineBP) {
                            final List<FlowsheetReading> combined = new ArrayList<>();
                            // Each 32007 reading is followed by its 32008 reading in this list, so
                            // entries i and i+1 form a pair; 6 entries give 3 combined readings,
                            // and a trailing unmatched entry is skipped.
                            for (int i=0; i<flowsheetReadings.size()-1; i+=2) {
                                combined.add(buildCombinedReading(
                                        flowsheetReadings.get(i), flowsheetReadings.get(i+1)));
                            }
                            if (!combined.isEmpty()) {
                                flowsheetHashMap.put(32105, combined);
                            }
                        }
                    }
                    // The list stored under 32007 also holds the 32008 readings added alongside
                    // each systolic one.
                    flowsheetHashMap.put(type, flowsheetReadings);
                }
            } catch (IOException e) {
                RowNameFormatter.reportNetworkError(contextRef.get(), e, userKey);
                // A network error ends the whole sync and drops the types already fetched; null
                // makes onPostExecute report failure.
                return null;
            } catch(IllegalStateException | JSONException e){
                // A type or parse error only skips this type; it counts as a result so the sync is
                // not reported as having no data.
                RowNameFormatter.reportTypeError(contextRef.get(), type, e, userKey);
                nullResult = false;
            }
        }
        if (nullResult) {
            // Reached only when no type returned readings and none failed.
            RowNameFormatter.reportNoData(contextRef.get(), userKey);
        }
        return flowsheetHashMap;
    }

    /**
     * Hands the sync result to the callback in the UI thread
     */
    @Override
    protected void onPostExecute(final Map<Integer, List<FlowsheetReading>> data) {
        // Runs on the UI thread; null, empty and non-empty results map to the three callback
        // outcomes.
        if (data == null) {
            callback.onSyncDone(false);
        } else if (data.isEmpty()) {
            callback.onSyncDone(true);
        } else {
            callback.onDataReady(data, nextPageTokens);
        }
    }

    /**
     * Reads in JSON data from GoogleFit through a REST API request
     * @param startDate The start date (local time)
     * @param endDate The end date (local time)
     * @param flowsheetType The flowsheetType to query for
     * @return A list of FlowsheetReading attained from querying for flowsheetType
     * @throws IOException When failing to make a REST request to the GoogleFit API, or get a response
     * @throws JSONException When failing to parse the response into JSON
     */
    private List<FlowsheetReading> fetchGoogleFitReadings(final Date startDate, final Date endDate,
                                                          final int flowsheetType,
                                                          final String pageToken)
            throws IOException, JSONException
    {
        // A blank pageToken means a full fetch of the window; a non-blank one means an incremental
        // fetch from that token.
        final List<FlowsheetReading> flowsheetReadings = new ArrayList<>();

        // Get the corresponding value type for FlowsheetType
        final GoogleFitValueType valueType = GoogleFitTypes.getValueType(flowsheetType);
        if (valueType == null) {
            // Thrown as IllegalStateException so the caller treats it as an error for this type
            // only.
            throw new IllegalStateException("Google Fit Value type is null");
        }

        // Null when refreshing failed; the check below then throws.
        final String accessToken = getAccessToken();
        if (StringUtils.isNullOrWhiteSpace(accessToken)) {
            throw new IllegalStateException("Access token null or empty");
        }
        if (StringUtils.isNullOrWhiteSpace(pageToken)) {
            // Stores a starting token so the next sync has one; replaced below if the response
            // carries a nextPageToken.
            nextPageTokens.put(flowsheetType, PageTokenStore.getSyncTimestamp());
        }

        // Tracks auth failures per account and type across syncs.
        final String randomFailKey = tokenKey+flowsheetType+"RandomFail";
        String jsonString = "";
        try {
            jsonString = GoogleFitClient.fetchFitData(accessToken, startDate, endDate, flowsheetType,
                    pageToken, network);
        } catch (GoogleAuthException e) {
            // The second auth failure in a row is reported as an auth error and the streak resets;
            // the first only sets the flag and is reported as transient.
            if (PreferenceUtils.getBoolean(randomFailKey, false)) {
                PreferenceUtils.putBoolean(randomFailKey, false);
                // We have seen the GoogleAuthException twice in a row, try to re-auth.
                RowNameFormatter.reportAuthError(contextRef.get(), e, userKey);
            } else {
                PreferenceUtils.putBoolean(randomFailKey, true);
                RowNameFormatter.reportTransientAuthError(contextRef.get(), e, userKey);
            }
        }

        // After an auth failure jsonString is still empty, so this throws and the type counts as
        // failed.
        if(StringUtils.isNullOrWhiteSpace(jsonString)) {
            throw new IllegalStateException("jsonString response is null");
        }
        // Reached only after a non-blank response, so a success ends any failure streak.
        PreferenceUtils.putBoolean(randomFailKey, false);

        final boolean doCombine = GoogleFitTypes.isCombinedByDay(flowsheetType);
        final boolean isBPSystolic = flowsheetType == 32007;
        final boolean isCombinedBPLine = flowsheetType == 32105;
        // Starts from the stored value, so the staged last reading is never below it.
        long lastReading = getLastReading(tokenKey, flowsheetType);
        // Sentinels: maxReading stays 0 when no span was collected, and then no second fetch is
        // made.
        long minReading = Long.MAX_VALUE;
        long maxReading = 0;

        JSONArray flowsheetTypeArray = null;
        int flowsheetTypeCount = 0;

        final JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has("nextPageToken")) {
            final String nextPageToken = jsonObject.getString("nextPageToken");
            if (!StringUtils.isNullOrWhiteSpace(nextPageToken)) {
                nextPageTokens.put(flowsheetType, nextPageToken);
            }
        }
        // "point" is used when both keys are present.
        if(jsonObject.has("point")){
            flowsheetTypeArray = jsonObject.getJSONArray("point");
            flowsheetTypeCount = flowsheetTypeArray.length();
        }
        else if(jsonObject.has("insertedDataPoint")) {
            flowsheetTypeArray = jsonObject.getJSONArray("insertedDataPoint");
            flowsheetTypeCount = flowsheetTypeArray.length();
        }

        if (flowsheetTypeArray == null) {
            throw new IllegalStateException("expected Json keys not found");
        }

        FlowsheetReading lastCombinedReading = null;
        for (int i = 0; i < flowsheetTypeCount; i++) {
            final JSONObject obj = flowsheetTypeArray.getJSONObject(i);
            final String endTimeString = obj.getString("endTimeNanos");
            // Drops the last six digits to turn nanoseconds into milliseconds, e.g. "5000123456"
            // gives 5000; strings of six digits or fewer are skipped.
            if (endTimeString.length() > 6) {
                final long endTimeMillis = Long.parseLong(endTimeString.substring(0, endTimeString.length() - 6));
                // Points ending before the window start are ignored and do not move lastReading.
                if (endTimeMillis >= startDate.getTime()) {
                    lastReading = Math.max(lastReading, endTimeMillis);
                    // On an incremental fetch of a day-summed type only the time span is recorded;
                    // the whole days are fetched again below so each day's total is summed from
                    // all its points, not from this page alone.
                    if (doCombine && !StringUtils.isNullOrWhiteSpace(pageToken)) {
                        minReading = Math.min(minReading, endTimeMillis);
                        maxReading = Math.max(maxReading, endTimeMillis);
                    } else {
                        final JSONArray valueArray = obj.getJSONArray("value");
                        if(valueArray.length() > 0) {
                            final JSONObject valueObject = valueArray.getJSONObject(0);
                            final String sourceId = obj.getString("originDataSourceId");
                            final FlowsheetReading flowsheetReading = new FlowsheetReading(
                                    flowsheetType, endTimeMillis, sourceId, doCombine,
                                    FlowsheetReadingExternalSource.GOOGLE_FIT);

                            final FlowsheetReadingUnit flowsheetReadingUnit =
                                    GoogleFitTypes.getUnit(flowsheetType,
                                            unitOverrides.get(flowsheetType),
                                            FlowsheetReadingExternalSource.GOOGLE_FIT);
                            // (Sum up if same day.)
                            if(valueType == GoogleFitValueType.INTEGER_VALUE) {
                                double value = valueObject.getInt(GoogleFitValueType.INTEGER_VALUE.getValueTypeString());
                                // The cast truncates the converted value, e.g. 12.7 becomes 12.
                                value = (int) GoogleFitTypes.convertValue(flowsheetType, value,
                                        flowsheetReadingUnit);
                                flowsheetReading.setValue(value);
                                flowsheetReading.setUnit(flowsheetReadingUnit);
                                // Only compares with the last added reading, so summing relies on
                                // points arriving grouped by day; a point for an earlier day
                                // starts a new reading.
                                if (doCombine && lastCombinedReading != null
                                        && isSameDay(lastCombinedReading, flowsheetReading)) {
                                    lastCombinedReading.setValue(
                                            lastCombinedReading.getValue() + flowsheetReading.getValue());
                                } else {
                                    flowsheetReadings.add(flowsheetReading);
                                    lastCombinedReading = flowsheetReading;
                                }
                            }
                            else if(valueType == GoogleFitValueType.FLOAT_POINT_VALUE) {
                                double value = valueObject.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                value = GoogleFitTypes.convertValue(flowsheetType, value, flowsheetReadingUnit);
                                flowsheetReading.setValue(value);
                                flowsheetReading.setUnit(flowsheetReadingUnit);
                                if (doCombine && lastCombinedReading != null
                                        && isSameDay(lastCombinedReading, flowsheetReading)) {
                                    lastCombinedReading.setValue(
                                            lastCombinedReading.getValue() + flowsheetReading.getValue());
                                } else {
                                    flowsheetReadings.add(flowsheetReading);
                                    lastCombinedReading = flowsheetReading;
                                }

                                // Check for secondValue on BP
                                if (isBPSystolic || isCombinedBPLine) {
                                    // BP points carry the second value at index 1; a one-element
                                    // array throws JSONException, which the caller reports as a
                                    // type error.
                                    final JSONObject secValueObj = valueArray.getJSONObject(1);
                                    // Converted as type 32008 but with the unit looked up for the
                                    // current type.
                                    final double secVal = GoogleFitTypes.convertValue(32008,
                                            secValueObj.getDouble(
                                                GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString()
                                            ), flowsheetReadingUnit);

                                    if (isBPSystolic) {
                                        // Added directly after its systolic reading, which the
                                        // pairing loop in doInBackground relies on.
                                        final FlowsheetReading secFlowsheetReading =
                                                new FlowsheetReading(32008,
                                                        endTimeMillis, sourceId, false,
                                                        FlowsheetReadingExternalSource.GOOGLE_FIT);
                                        secFlowsheetReading.setValue(secVal);
                                        secFlowsheetReading.setUnit(flowsheetReadingUnit);
                                        flowsheetReadings.add(secFlowsheetReading);
                                    } else {
                                        // For 32105 the same reading becomes a string holding both
                                        // values.
                                        flowsheetReading.setValueType(FlowsheetRowValueType.STRING);
                                        flowsheetReading.setStringValue(FlowsheetSourceUtils.formatBloodPressure(value, secVal));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Recurses at most once: the inner call passes a blank token and so never collects a span.
        // Points on day 3 at 10:00 and day 5 at 08:00 refetch from the start of day 3 to the end
        // of day 5.
        if (doCombine && maxReading > 0) {
            flowsheetReadings.addAll(fetchGoogleFitReadings(DateUtil.getStartOfDay(new Date(minReading)),
                DateUtil.getEndOfDay(new Date(maxReading)), flowsheetType, ""));
        }

        // Only staged; the stored last reading changes when commitTempLastReading runs.
        setTempLastReading(tokenKey, flowsheetType, lastReading);
        return flowsheetReadings;
    }

    /**
     * Creates a BP_SYSTOLIC - BP_DIASTOLIC combined reading.
     * @param syst The BP_SYSTOLIC component
     * @param dias The BP_DIASTOLIC component
     * @return A new FlowsheetReading with BP Combined type
     */
    private FlowsheetReading buildCombinedReading(final FlowsheetReading syst,
                                                  final FlowsheetReading dias) {
        // The date comes from the systolic reading, and the unit is always millimeters of mercury.
        final FlowsheetReading combinedReading = new FlowsheetReading();
        combinedReading.setExternalSource(source);
        combinedReading.setFlowsheetType(32105);
        combinedReading.setDate(syst.getDate());
        combinedReading.setValueType(FlowsheetRowValueType.STRING);
        combinedReading.setStringValue(FlowsheetSourceUtils.formatBloodPressure(syst.getValue(), dias.getValue()));
        combinedReading.setUnit(FlowsheetReadingUnit.MillimetersOfMercury);
        return combinedReading;
    }

    /**
     * Makes sure the access token is valid and not expired, returning it
     * @return The access token
     * @throws IOException On I/O error while connecting to GoogleFit
     */
    private String getAccessToken() throws IOException {
        // Retrieve the access token from storage
        String accessToken = AccountDeviceProvider.getStoredAccessToken(tokenKey);
        // The stored value has the form "<token>&&&<expiry millis>"; anything else is discarded
        // and a new token is requested.
        if(!StringUtils.isNullOrWhiteSpace(accessToken)) {
            // Determine if the access token is expired.
            String[] tokenSplit = accessToken.split("&&&");
            if (tokenSplit.length == 2) {
                try {
                    // The token is still used at exactly its expiry time.
                    if (Calendar.getInstance().getTimeInMillis() <= Long.parseLong(tokenSplit[1])) {
                        accessToken = tokenSplit[0];
                    } else {
                        // if access token has expired, clear the access token.
                        accessToken = "";
                    }
                } catch (NumberFormatException ex) {
                    // The stored expiration time could not be parsed, so clear the access token.
                    Log.e("MyChartError", ex.toString());
                    accessToken = "";
                }
            } else {
                // No expiration time is stored with the access token, so clear the access token.
                accessToken = "";
            }
        }
        // Reached when the stored token is missing, expired or unreadable.
        if(StringUtils.isNullOrWhiteSpace(accessToken)) {
            //no current access token, go get one.
            final TokenRecord authResponse;
            try {
                authResponse = GoogleFitClient.refreshAccessToken(this.clientId,
                        this.clientSecret, this.refreshToken, this.network);
            } catch (GoogleAuthException | JSONException e) {
                RowNameFormatter.reportAuthError(contextRef.get(), e, userKey);
                // Null makes fetchGoogleFitReadings throw, so only the current type fails.
                return null;
            }
            accessToken = authResponse.getValue();
            // Saved only with a positive lifetime; a failed save is reported but the token is
            // still used for this sync.
            if (!StringUtils.isNullOrWhiteSpace(accessToken) && authResponse.getTimestamp() > 0L) {
                try {
                    HealthDataUploader.saveAccessToken(tokenKey, accessToken, authResponse.getTimestamp());
                } catch (Exception e) {
                    RowNameFormatter.reportTokenError(contextRef.get());
                }
            } else {
                // A blank token is reported here and returned, so the caller throws for this type.
                final Exception e = new IllegalStateException("Received blank access token");
                RowNameFormatter.reportAuthError(contextRef.get(), e, userKey);
            }
        }
        return accessToken;
    }
}
