package epic.mychart.android.library.healthlinks;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.AccountDeviceProvider;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The background sync job that {@link GoogleFitJobScheduler} schedules: it reads the new readings of
 * the job's rows and uploads them to the job's server for its linked id.
 */
public class HealthDataSyncService extends JobService {
    private static final String SKIP_INITIAL_SYNC_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync";

    @Override
    public boolean onStartJob(JobParameters params) {
        // The first run after linking is skipped, since the link has just been set up.
        if (PreferenceUtils.getBoolean(SKIP_INITIAL_SYNC_KEY, false)) {
            PreferenceUtils.putBoolean(SKIP_INITIAL_SYNC_KEY, false);
            return false;
        }
        PersistableBundle extras = params.getExtras();
        FlowsheetReadingExternalSource source = FlowsheetReadingExternalSource.getExternalSource(extras.getInt(
                "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", FlowsheetReadingExternalSource.GOOGLE_FIT.getValue()));
        String orgId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid");
        String linkedId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid");
        String serverUrl = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl");
        int maxSyncDays = extras.getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", 90);
        int[] rows = extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows");
        boolean wifiOnly = extras.getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1) != 0;
        Map<Integer, String> units = new HashMap<>();
        GoogleFitJobScheduler.parseRowUnits(extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit"), units);

        FlowsheetSyncTask.SyncCallback callback = uploadCallback(serverUrl, linkedId, wifiOnly, rows, source,
                () -> jobFinished(params, false));
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            FlowsheetSyncTask.startHealthConnectSync(this, orgId, linkedId, maxSyncDays, rows, units, params.getNetwork(), callback);
        } else {
            FlowsheetSyncTask.startGoogleFitSync(this, orgId, linkedId,
                    extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken"),
                    extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid"),
                    extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret"),
                    maxSyncDays, rows, units, params.getNetwork(), callback);
        }
        return true;
    }

    /**
     * The sync task's callback: readings are uploaded to the server for the linked id and the
     * result is processed; either way the sync then ends with onFinished.
     */
    static FlowsheetSyncTask.SyncCallback uploadCallback(String serverUrl, String linkedId, boolean wifiOnly, int[] rows,
                                                         FlowsheetReadingExternalSource source, Runnable onFinished) {
        return new FlowsheetSyncTask.SyncCallback() {
            @Override
            public void onDataReady(Map readings, Map pageTokens) {
                HealthDataUploader.uploadReadings(serverUrl, AccountDeviceProvider.getDeviceId(), linkedId, readings, wifiOnly,
                        GoogleFitJobScheduler.joinIds(rows), false, source, response -> {
                            Log.i("MyChart", "Health data synced with status: "
                                    + processSyncResult(response, pageTokens, linkedId, source).getValue());
                            onFinished.run();
                        });
            }

            @Override
            public void onSyncDone(boolean success) {
                onFinished.run();
            }
        };
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * Turns the portal's answer to an upload into the sync result. When the readings were taken,
     * the rows' next page tokens and last readings are kept and the sync time is recorded.
     *
     * @param response the portal's answer, or null when it could not be reached
     */
    public static FlowsheetReadingsSyncResult processSyncResult(@Nullable JsonObject response, Map pageTokens,
                                                                String linkedId, FlowsheetReadingExternalSource source) {
        if (response == null) {
            return FlowsheetReadingsSyncResult.TIMEOUT;
        }
        FlowsheetReadingsSyncResult result = FlowsheetReadingsSyncResult.fromValue(
                response.has("Status") ? response.get("Status").getAsString() : "");
        if (result == FlowsheetReadingsSyncResult.SUCCESS || result == FlowsheetReadingsSyncResult.PARTIAL_SUCCESS) {
            for (Object entry : pageTokens.entrySet()) {
                Map.Entry<Integer, String> token = (Map.Entry<Integer, String>) entry;
                PageTokenStore.savePageToken(linkedId, token.getKey(), token.getValue());
                FlowsheetSyncTask.commitTempLastReading(linkedId, token.getKey());
            }
            FlowsheetSyncTask.setLastSync(linkedId, System.currentTimeMillis());
        }
        return result;
    }
}
