/*
 * Keeps one periodic background sync job under a fixed id, and uses that job's persisted extras as
 * the only store of the linked account's state: org and account ids, linked id, token, server URL,
 * row lists, units, Wi-Fi flag and data source. Every lookup scans the app's pending jobs for
 * JOB_ID and reads those extras, and most public getters first check isLinked, which needs the
 * stored org prefix and account id to match the current ones. Any change is written by putting
 * values into the extras and passing them to scheduleJob, which cancels and reschedules the job.
 * syncHealthConnectData reads the same extras to run an immediate Health Connect sync and upload.
 * unlink cancels the job and clears the linked state, while the prompt and permission methods sort
 * a source's row types into the enabled and disabled lists.
 */
package epic.mychart.android.library.healthlinks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.permission.HealthPermission;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkDestination;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetSourceUtils;
import epic.mychart.android.library.utilities.AccountDeviceProvider;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kotlin.reflect.KClass;

/**
 * <p>
 * Utility class for scheduling a sync job to sync Google Fit or Health Connect data in the background.
 * 
 */
public final class GoogleFitJobScheduler {

    /**
     * Each key names one value in the job's PersistableBundle extras. Jobs already persisted under
     * an old key string would read back as defaults if a key were changed.
     */
    @SuppressWarnings("nls")
    private static final String ORG_ID_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid";
    @SuppressWarnings("nls")
    private static final String WPRID_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid";
    @SuppressWarnings("nls")
    private static final String LINKED_ID_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid";
    @SuppressWarnings("nls")
    private static final String REFRESH_TOKEN_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken";
    @SuppressWarnings("nls")
    private static final String SERVER_URL_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl";
    /**
     * Read with a default of 90 days when the extras lack it.
     */
    @SuppressWarnings("nls")
    private static final String MAX_SYNC_DAYS_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays";
    /**
     * Enabled and disabled row ids are stored as int arrays. The sorting methods here add a row
     * only when it is in neither list.
     */
    @SuppressWarnings("nls")
    private static final String ENABLED_ROWS_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows";
    @SuppressWarnings("nls")
    private static final String DISABLED_ROWS_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows";
    /**
     * Stored as an int rather than a boolean. A missing value counts as Wi-Fi only (see
     * isWifiOnly).
     */
    @SuppressWarnings("nls")
    private static final String WIFI_ONLY_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly";
    /**
     * Holds the colon-separated string built by serializeRowUnits and read back by parseRowUnits.
     */
    @SuppressWarnings("nls")
    private static final String ROW_UNITS_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit";
    /**
     * Holds the int value of a FlowsheetReadingExternalSource. A missing value is read as Google
     * Fit.
     */
    @SuppressWarnings("nls")
    private static final String EXTERNAL_SOURCE_KEY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource";

    // Id of the background sync job
    static final int JOB_ID = 993314966;

    private final JobScheduler jobScheduler;
    private final Context context;
    /**
     * Passed to the Health Connect permission request in promptForNewRows, so the granted
     * permission strings come back through addRowsFromPermissions and are saved into the job's row
     * lists.
     */
    public final ActivityResultCallback<Set<String>> permissionResultCallback = this::addRowsFromPermissions;

    public GoogleFitJobScheduler(final Context context) {
        this.context = context;
        // The same Context is later used to build the job's ComponentName and the
        // HealthConnectClient.
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * @return true if the job exists, false otherwise.
     */
    private boolean hasScheduledJob() {
        // JobScheduler keeps at most one pending job per id for an app, so finding JOB_ID once is
        // enough. Every lookup in this class repeats this scan.
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the linked org id has the same prefix as the given orgId.
     */
    public boolean matchesOrgId(final String orgId) {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();
            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();
                // Only the part of each id before the first hyphen is compared, so a stored
                // "ABC-1" matches a current "ABC-2".
                String linkedOrgId = extras.getString(ORG_ID_KEY, "");

                if (matchesOrgPrefix(linkedOrgId, orgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] getDisabledRows() {
        return getRowIds(false);
    }

    public int[] getEnabledRows() {
        return getRowIds(true);
    }

    /**
     * Returns the {@link FlowsheetReadingExternalSource} of the sync job. Any type other than
     * {@link FlowsheetReadingExternalSource#UNKNOWN} indicates a sync job is present.
     */
    public FlowsheetReadingExternalSource getExternalSource() {
        // Stays UNKNOWN when no job is pending. Otherwise it takes the source read from that job's
        // extras.
        FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();
                externalSource = getExternalSource(extras);
            }
        }

        return externalSource;
    }

    /**
     * Like getLinkedId, this goes through getExtraString, which gives "" unless the job belongs to
     * the current org and user.
     */
    public String getRefreshToken() {
        return getExtraString(REFRESH_TOKEN_KEY);
    }

    public String getLinkedId() {
        return getExtraString(LINKED_ID_KEY);
    }

    /**
     * Returns true if sync job is present and if it is linked to the current organization and
     * active user; false otherwise.
     */
    public boolean isLinked() {
        String orgId = CustomStrings.getOrgId();
        String wprid = WPUser.getActivePersonOrNew().accountId;
        // The org id is matched by prefix and the account id exactly.
        return matchesOrgAndWprid(orgId, wprid);
    }

    /**
     * Returns true if sync job is present, regardless if it is linked to the current organization
     * and active user or not; false otherwise.
     */
    public boolean isJobScheduled() {
        return hasScheduledJob();
    }

    /**
     * Returns true if data can only be synced over Wifi.
     * Returns true if no sync job is present.
     * If there is a sync job, return based on the {@link #WIFI_ONLY_KEY}.
     */
    /* package */ boolean isWifiRequired() {
        // With no job for the current user, this answers true, so callers assume the stricter
        // unmetered-network rule.
        if (!isLinked()) {
            return true;
        }
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();

                return isWifiOnly(extras);
            }
        }

        return true;
    }

    /**
     * Returns true only if the user and org match.
     */
    public boolean matchesOrgAndWprid(final String orgId, final String wprid) {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();
            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();

                String linkedOrgId = extras.getString(ORG_ID_KEY, "");
                String linkedWprid = extras.getString(WPRID_KEY, "");

                boolean matchingOrg = matchesOrgPrefix(linkedOrgId, orgId);
                // Unlike the org id, the account id must match in full.
                boolean matchingWprid = linkedWprid.equals(wprid);

                if (matchingOrg && matchingWprid) {
                    return true;
                }
            }
        }
        return false;
    }

    void scheduleJob(PersistableBundle extras) {
        // The Wi-Fi flag in the extras decides the network constraint below, so a changed flag
        // takes effect on the next reschedule.
        boolean isWifiOnly = isWifiOnly(extras);

        ComponentName componentName = new ComponentName(context, HealthDataSyncService.class);
        // The job runs every 30 minutes on any charging or idle state, and setPersisted keeps it
        // across reboots. The extras hold the job's only state.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(getNetworkType(isWifiOnly))
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .setExtras(extras)
                .build();

        // An existing job is cancelled first, keeping the linked account and Health Connect state,
        // before the new job is scheduled.
        if (hasScheduledJob()) {
            jobScheduler.cancel(JOB_ID);
        }

        // The new JobInfo carries the passed extras, so this call is what saves any edited row
        // lists, URL or flags.
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Returns whether the stored org id and the current org id have the same prefix, which is the
     * part before the first "-" char (or the whole id if there is none).
     */
    private boolean matchesOrgPrefix(final String linkedOrgId, final String currentOrgId) {
        // Get linked org ID prefix
        int linkedOrgPrefixIndex = linkedOrgId.indexOf('-');
        // For example, "ABC-01-X" gives "ABC", and an id with no hyphen is used whole.
        // currentOrgId must be non-null because indexOf is called on it.
        String linkedOrgPrefix = linkedOrgPrefixIndex > -1 ? linkedOrgId.substring(0, linkedOrgPrefixIndex) : linkedOrgId;

        // Get current org ID prefix
        int currentOrgPrefixIndex = currentOrgId.indexOf('-');
        String currentOrgPrefix = currentOrgPrefixIndex > -1 ? currentOrgId.substring(0, currentOrgPrefixIndex) : currentOrgId;

        return currentOrgPrefix.equals(linkedOrgPrefix);
    }

    /**
     * Runs one sync right away instead of waiting for the periodic job. It returns silently unless
     * a job exists, its source is Health Connect, and the org id, linked id and server URL in its
     * extras are all non-blank.
     */
    public void syncHealthConnectData(final Context context) {
        final PersistableBundle extras = getJobExtras();

        if (extras == null) // No job present
        {
            return;
        }

        final FlowsheetReadingExternalSource externalSource = getExternalSource(extras);

        if (externalSource != FlowsheetReadingExternalSource.HEALTH_CONNECT) // Job does not support Health Connect
        {
            return;
        }

        // The stored org id is what is passed to the sync task as its request id.
        final String requestId = extras.getString(ORG_ID_KEY);
        if (StringUtils.isNullOrWhiteSpace(requestId)) {
            return;
        }

        final String linkedId = extras.getString(LINKED_ID_KEY);
        if (StringUtils.isNullOrWhiteSpace(linkedId)) {
            return;
        }

        final String serverUrl = extras.getString(SERVER_URL_KEY);
        if (StringUtils.isNullOrWhiteSpace(serverUrl)) {
            return;
        }

        // This may be null if the extras lack the key, and then joinIds gives "".
        final int[] rowIds = extras.getIntArray(ENABLED_ROWS_KEY);
        final String enabledRowsText = joinIds(rowIds);
        final String allRowsUnitText = extras.getString(ROW_UNITS_KEY);

        // Filled in place by parseRowUnits. It stays empty when no units string was stored.
        HashMap rowUnits = new HashMap<>();
        parseRowUnits(allRowsUnitText, rowUnits);

        final int maxSyncDays = extras.getInt(MAX_SYNC_DAYS_KEY, 90);
        final boolean isWifiOnly = isWifiOnly(extras);

        // onSyncDone only logs. onDataReady uploads the readings with the URL, linked id, Wi-Fi
        // flag and enabled-rows text captured above, then logs the status that processSyncResult
        // derives from the upload result.
        FlowsheetSyncTask.startHealthConnectSync(context, requestId, linkedId, maxSyncDays, rowIds, rowUnits, null, new FlowsheetSyncTask.SyncCallback() {
            @Override
            public void onSyncDone(final boolean wasDataFound) {
                Log.i("MyChart", "No new Health Connect data.");
            }

            @Override
            public void onDataReady(final Map readings, final Map permissions) {
                HealthDataUploader.uploadReadings(serverUrl, AccountDeviceProvider.getDeviceId(), linkedId, readings, isWifiOnly, enabledRowsText, false, externalSource, (result) ->
                {
                    Log.i("MyChart", "Health Connect data synced with status: "
                            + HealthDataSyncService.processSyncResult(result, permissions, linkedId, externalSource).getValue());
                });
            }
        });
    }

    /**
     * Serializes the Map of row IDs and their respective units into {@code ROW_UNITS_KEY}.
     * For example,
     * 10274 : cm
     * 256 : mg/dL
     * 281 : Beats/Min
     * Returned string = 10274:cm:256:mg/dL:281:Beats/Min
     */
    /* package */ static String serializeRowUnits(final ExternalAccountInfo dataSource) {
        // Row ids and units alternate, joined by single colons with no trailing colon. Entries
        // come in HashMap iteration order, and an empty map gives "".
        StringBuilder builder = new StringBuilder();
        boolean isFirstKey = true;

        HashMap unitDict = dataSource.getRowUnits();
        for (Integer key : (Set<Integer>) unitDict.keySet()) {
            if (isFirstKey) {
                isFirstKey = false;
            }
            else {
                builder.append(":");
            }
            builder.append(key).append(":").append((String) unitDict.get(key));
        }

        return builder.toString();
    }

    /**
     * Returns the raw extras with no org or user check, or null when no job is pending. Callers
     * use null to mean that there is nothing to update.
     */
    private PersistableBundle getJobExtras() {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                return job.getExtras();
            }
        }

        return null;
    }

    private boolean isWifiOnly(final PersistableBundle extras) {
        // Any non-zero value means Wi-Fi only, and a missing key defaults to 1.
        return extras.getInt(WIFI_ONLY_KEY, 1) != 0;
    }

    /**
     * Gets the enabled or disabled row ids from the job extras.
     */
    private int[] getRowIds(final boolean isEnabled) {
        // Returns null when no job belongs to the current user, and also when the list is missing
        // or empty, because break falls through to the null return.
        if (!isLinked()) {
            return null;
        }

        final String key = isEnabled ? ENABLED_ROWS_KEY : DISABLED_ROWS_KEY;
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();
            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();
                int[] rowIds = extras.getIntArray(key);

                if (rowIds == null || rowIds.length == 0) {
                    break;
                }

                return rowIds;
            }
        }

        return null;
    }

    /**
     * Parses the units' string in {@code rowUnitsString} and maps them to their respective row IDs,
     * storing the result in {@code rowUnitsMap}.
     * <p>
     * The format of units' strings should follow the {@code ROW_UNITS_KEY} extra described in {@link
     * GoogleFitJobScheduler#serializeRowUnits} and must not be in array format.
     */
    /* package */ static void parseRowUnits(final String rowUnitsString, final Map rowUnitsMap) {
        // Tokens are read in pairs of row id and unit. For "10274:cm:abc:mg:256", the id 10274
        // maps to "cm", the "abc" pair is skipped because parseInt fails, and the lone trailing
        // "256" is dropped because it has no unit. A repeated id keeps the last unit.
        if (StringUtils.isNullOrWhiteSpace(rowUnitsString)) {
            return;
        }

        String[] unitsStrings = rowUnitsString.split(":");
        for (int i = 0; i < unitsStrings.length; i += 2) {
            if (i + 1 >= unitsStrings.length) {
                break;
            }

            int rowId;
            try {
                rowId = Integer.parseInt(unitsStrings[i]);
            }
            catch (NumberFormatException ignore) {
                continue; // Jump to the next rowId.
            }

            String unit = unitsStrings[i + 1];

            rowUnitsMap.put(rowId, unit);
        }
    }

    /**
     * Joins an array of row ids into a string separated by a comma and space.
     *
     * @param ids an array of row ids, may be null
     * @return the joined ids, or an empty string if {@code ids} is null or empty
     */
    /* package */ static String joinIds(final int[] ids) {
        if (ids == null) {
            return "";
        }

        // The array is boxed into a list and passed to joinIdCollection, so {3, 7} becomes "3, 7".
        return joinIdCollection(Arrays.stream(ids).boxed().collect(Collectors.toList()));
    }

    /**
     * Converts a collection of row ids into a string.
     * <p>
     * Each element will be separated by a comma and space.
     *
     * @param ids the row ids to join
     * @return a concatenated string of each integer in the collection
     */
    /* package */ static String joinIdCollection(final Collection<Integer> ids) {
        // ids must be non-null. An empty collection gives "".
        if (ids.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;

        for (int rowId : ids) {
            if (isFirst) {
                isFirst = false;
            }
            else {
                builder.append(", ");
            }

            builder.append(rowId);
        }

        return builder.toString();
    }

    private FlowsheetReadingExternalSource getExternalSource(final PersistableBundle extras) {
        // Default to Google Fit
        int externalSourceValue = extras.getInt(EXTERNAL_SOURCE_KEY, FlowsheetReadingExternalSource.GOOGLE_FIT.getValue());
        // Turns the stored int back into the enum through
        // FlowsheetReadingExternalSource.getExternalSource.
        return FlowsheetReadingExternalSource.getExternalSource(externalSourceValue);
    }

    private List getRowList(final PersistableBundle jobExtras, final String rowKey) {
        int[] rowIds = jobExtras.getIntArray(rowKey);
        // A missing or empty array gives an empty list. The callers then add to or remove from the
        // list before writing it back.
        if (rowIds == null || rowIds.length == 0) {
            return new ArrayList();
        }

        return Arrays.stream(rowIds).boxed().collect(Collectors.toList());
    }

    /**
     * Gives "" in three cases: the job does not belong to the current user, no job is pending, or
     * the key is absent.
     */
    private String getExtraString(final String key) {
        if (!isLinked()) {
            return "";
        }

        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();

                return extras.getString(key, "");
            }
        }

        return "";
    }

    /**
     * Cancels the sync job if it is present, first removing the linked Health Connect data if
     * Health Connect is the data source.
     */
    public void unlink() {
        // The linked id is read before the job is cancelled. Once the job is gone, getLinkedId
        // would return "" and the clean-up below would get no id.
        String linkedId = getLinkedId();
        if (hasScheduledJob()) {
            if (getExternalSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                // Remote linked data is removed only for a Health Connect source.
                LinkedDataRemover.removeLinkedData(linkedId);
            }

            jobScheduler.cancel(JOB_ID);
        }

        // These clean-up steps run even when no job was scheduled.
        AccountDeviceProvider.clearLinkedAccount(linkedId);
        HealthConnectUtils.clearState();
    }

    @SuppressWarnings("unused")
    public static void updateServerUrl(final Context context, final String orgId, final String newServerUrl) {
        // Unlike the other checks, which compare org prefixes, this one needs the stored org id to
        // match exactly. It does nothing when either argument is blank, the org differs, or the
        // URL is unchanged.
        if (StringUtils.isNullOrWhiteSpace(orgId) || StringUtils.isNullOrWhiteSpace(newServerUrl)) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();

        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();

                String storedOrgId = extras.getString(ORG_ID_KEY, "");
                String oldServerUrl = extras.getString(SERVER_URL_KEY, "");

                boolean matchingOrgId = storedOrgId.equals(orgId);
                boolean matchingServerUrl = oldServerUrl.equals(newServerUrl);

                if (!matchingOrgId) {
                    return;
                }

                if (matchingServerUrl) {
                    return;
                }

                // Rescheduling with the same JOB_ID replaces the job, and scheduleJob cancels the
                // old one first.
                GoogleFitJobScheduler scheduler = new GoogleFitJobScheduler(context);
                // The new URL is put into the pending job's extras, which are then rescheduled
                // under the same JOB_ID.
                extras.putString(SERVER_URL_KEY, newServerUrl);
                scheduler.scheduleJob(extras);
            }
        }
    }

    public void removeLinkedDevice(final ExternalAccountInfo dataSource) {
        // Looks for this device in the source's device list. Removing by index and then returning
        // at once means the shifted indices are never walked.
        for (int i = 0; i < dataSource.getLinkedDevices().size(); i++) {
            LinkedDevice device = (LinkedDevice) dataSource.getLinkedDevices().get(i);
            String deviceId = device.getDeviceId();

            if (AccountDeviceProvider.getDeviceId().equals(deviceId)) {
                dataSource.getLinkedDevices().remove(i);

                // When the pending job does not belong to the current user, the device is unlinked
                // through HealthDataUploader and the cached linked-user key for this source is
                // cleared.
                if (!isLinked()) {
                    HealthDataUploader.unlinkDevice(AccountDeviceProvider.getDeviceId(), dataSource.getExternalSource(), null);
                    PreferenceUtils.remove(FlowsheetSourceUtils.getLinkedUserKey(dataSource.getExternalSource()));
                }
                return;
            }
        }

        // This is reached only when the device was not in the list. Then a job that belongs to the
        // current user is unlinked.
        if (isLinked()) {
            unlink();
        }
    }

    /**
     * Compares the source's current row types with the job's stored row lists. Rows that are gone
     * are dropped, and the user is prompted or asked for permission for rows that are new. Nothing
     * happens without a non-blank active account id and a job matching the current org prefix and
     * account id.
     */
    public void promptForNewRows(final ExternalAccountInfo dataSource, final Fragment fragment, final ActivityResultLauncher healthPermissionsRequest) {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        String wprid = WPUser.getActivePersonOrNew().accountId;

        if (StringUtils.isNullOrWhiteSpace(wprid)) {
            return;
        }

        for (JobInfo job : jobs) {
            int jobId = job.getId();

            if (jobId == JOB_ID) {
                PersistableBundle extras = job.getExtras();

                String storedOrgId = extras.getString(ORG_ID_KEY, "");
                String storedWprid = extras.getString(WPRID_KEY, "");
                String orgId = CustomStrings.getOrgId();

                boolean matchingOrgId = matchesOrgPrefix(storedOrgId, orgId);
                boolean matchingWprid = storedWprid.equals(wprid);

                if (!matchingOrgId || !matchingWprid) {
                    return;
                }

                // Every row type the data source offers now, used as the reference for both checks
                // below.
                List<Integer> allDataSourceRowIds = Arrays.stream(dataSource.getRowTypes()).boxed().collect(Collectors.toList());
                List<Integer> newRowIds = new ArrayList<>();
                List enabledIds = getRowList(extras, ENABLED_ROWS_KEY);
                List disabledIds = getRowList(extras, DISABLED_ROWS_KEY);
                boolean areRowIdsChanged = false;

                // Check if rows contain new external account data
                for (Integer dataSourceRowId : allDataSourceRowIds) {
                    // A row is new only when it is in neither stored list.
                    if (!enabledIds.contains(dataSourceRowId) && !disabledIds.contains(dataSourceRowId)) {
                        newRowIds.add(dataSourceRowId);
                    }
                }

                // The loops run backwards so that removing by index does not skip the next
                // element. Because i is an int, remove(i) removes by position, not by value.
                for (int i = enabledIds.size() - 1; i >= 0; i--) {
                    if (!allDataSourceRowIds.contains(enabledIds.get(i))) {
                        enabledIds.remove(i);
                        areRowIdsChanged = true;
                    }
                }
                for (int i = disabledIds.size() - 1; i >= 0; i--) {
                    if (!allDataSourceRowIds.contains(disabledIds.get(i))) {
                        disabledIds.remove(i);
                        areRowIdsChanged = true;
                    }
                }

                // The job is rescheduled only when a stale row was dropped. For example, with
                // source rows [1, 2, 3], enabled [1, 4] and disabled [2], row 3 is new and row 4
                // is dropped, so the enabled list is saved as [1].
                if (areRowIdsChanged) {
                    extras.putIntArray(ENABLED_ROWS_KEY, enabledIds.stream().mapToInt(v -> (Integer) v).toArray());
                    extras.putIntArray(DISABLED_ROWS_KEY, disabledIds.stream().mapToInt(v -> (Integer) v).toArray());
                    scheduleJob(extras);
                }

                final Context context = fragment.getContext();

                // Without a context, the cleaned-up lists are already saved but no prompt or
                // permission request is made.
                if (context == null) {
                    return;
                }

                if (!newRowIds.isEmpty()) {
                    if (dataSource.getExternalSource() == FlowsheetReadingExternalSource.GOOGLE_FIT) {
                        // For Google Fit, permissions are checked now and the new rows are saved
                        // at once. Only rows still lacking permission lead to the dialog. The cast
                        // holds because newRowIds was created as an ArrayList.
                        List<Integer> newRowsWithoutPermission = updateGoogleFitPermissions(context, (ArrayList<Integer>) newRowIds);

                        if (!newRowsWithoutPermission.isEmpty()) {
                            String formattedRowNames = RowNameFormatter.formatRowNames(context, newRowsWithoutPermission);
                            String mychartName = WebServer.current.getMyChartBrandName();
                            String externalAccountName = FlowsheetSourceUtils.getExternalAccountName(context, isLinked());
                            String googleFitName = context.getString(R.string.wp_google_fit_name);
                            String alertDialogMessage = context.getString(R.string.wp_health_links_new_rows_available_to_sync, formattedRowNames, mychartName, externalAccountName, googleFitName);
                            AlertDialogHelper.showAlertDialog(fragment.getContext(), "", alertDialogMessage, "", "",
                                    new AlertDialogHelper.AlertDialogListener() {
                                        @Override
                                        public void onPositiveClick(DialogInterface dialog, int which) {
                                            Map extra = new HashMap();
                                            extra.put("sourceWorkflow", HealthLinksActivity.SourceWorkflow.NEW_PERMISSIONS_REQUIRED.getValue());
                                            // The positive button opens the health links screen by
                                            // deep link, with NEW_PERMISSIONS_REQUIRED as the
                                            // source workflow.
                                            DeepLinkDestination deepLinkDestination = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, extra);
                                            DeepLinkManager.launchDeepLink(context, deepLinkDestination);
                                        }

                                        @Override
                                        public void onNegativeClick(DialogInterface dialog, int which) {
                                            return;
                                        }

                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            return;
                                        }
                                    });
                        }
                    } else if (healthPermissionsRequest != null) {
                        // For Health Connect, the rows are saved later, when
                        // permissionResultCallback hands the granted permissions to
                        // addRowsFromPermissions.
                        HashSet<Integer> newRowIdSet = new HashSet<>(newRowIds);
                        HealthConnectClient healthConnectClient = HealthConnectClient.getOrCreate(this.context);
                        HealthConnectUtils.requestPermissions(newRowIdSet, healthConnectClient, fragment, healthPermissionsRequest, permissionResultCallback);
                    }
                }

                return;
            }
        }
    }

    /**
     * Sorts each row type of the job's source that has a Health Connect record type and is in
     * neither list: rows whose read permission is in the granted set become enabled and the rest
     * disabled. The job is rescheduled even when nothing was added.
     */
    public void addRowsFromPermissions(final Set permissions) {
        PersistableBundle extras = getJobExtras();

        if (extras == null) {
            return;
        }

        List enabledRowIds = getRowList(extras, ENABLED_ROWS_KEY);
        List disabledRowIds = getRowList(extras, DISABLED_ROWS_KEY);
        // No source info means nothing to sort, so the job stays unchanged.
        ExternalAccountInfo dataSource = ExternalAccountInfo.forSource(getExternalSource(extras));

        if (dataSource == null) {
            return;
        }

        for (Integer rowId : dataSource.getRowTypes()) {
            KClass typeFromRow = GoogleFitTypes.getRecordType(rowId);
            // Rows with no Health Connect record type cannot be granted, so they stay out of both
            // lists.
            if (typeFromRow == null || enabledRowIds.contains(rowId) || disabledRowIds.contains(rowId)) {
                continue;
            }

            final String readPermission = HealthPermission.getReadPermission(typeFromRow);
            boolean hasPermission = permissions.contains(readPermission);

            if (hasPermission) {
                enabledRowIds.add(rowId);
            }
            else {
                disabledRowIds.add(rowId);
            }
        }

        extras.putIntArray(ENABLED_ROWS_KEY, enabledRowIds.stream().mapToInt(v -> (Integer) v).toArray());
        extras.putIntArray(DISABLED_ROWS_KEY, disabledRowIds.stream().mapToInt(v -> (Integer) v).toArray());
        scheduleJob(extras);
    }

    /**
     * Returns the new rows that went to the disabled list, which promptForNewRows lists in its
     * dialog. It returns an empty list, without rescheduling, when there is no signed-in Google
     * account or no pending job.
     */
    public List updateGoogleFitPermissions(final Context context, final ArrayList<Integer> newRowIds) {
        GoogleSignInAccount googleAcct = GoogleSignIn.getLastSignedInAccount(context);

        if (googleAcct == null) {
            return Collections.emptyList();
        }

        PersistableBundle jobExtras = getJobExtras();
        if (jobExtras == null) {
            return Collections.emptyList();
        }

        List<Integer> newRowsWithoutPermissions = new ArrayList<>();
        List enabledRowIds = getRowList(jobExtras, ENABLED_ROWS_KEY);
        List disabledRowIds = getRowList(jobExtras, DISABLED_ROWS_KEY);

        for (Integer rowId : newRowIds) {
            GoogleFitScope scopeFromRow = GoogleFitTypes.getScope(rowId);
            // Rows with no Google Fit scope, or ones already sorted, are skipped and not reported.
            if (scopeFromRow == null || enabledRowIds.contains(rowId) || disabledRowIds.contains(rowId)) {
                continue;
            }

            boolean hasPermission = GoogleSignIn.hasPermissions(googleAcct, scopeFromRow.getScope());

            if (hasPermission) {
                enabledRowIds.add(rowId);
            }
            else {
                disabledRowIds.add(rowId);
                newRowsWithoutPermissions.add(rowId);
            }
        }

        jobExtras.putIntArray(ENABLED_ROWS_KEY, enabledRowIds.stream().mapToInt(v -> (Integer) v).toArray());
        jobExtras.putIntArray(DISABLED_ROWS_KEY, disabledRowIds.stream().mapToInt(v -> (Integer) v).toArray());
        // The job is rescheduled on every pass that reaches this point, even if no row was added.
        scheduleJob(jobExtras);

        return newRowsWithoutPermissions;
    }

    public boolean isSourceLinked(final FlowsheetReadingExternalSource source) {
        String wpridActivePerson = WPUser.getActivePersonOrNew().accountId;
        String sourceCache = PreferenceUtils.getString(FlowsheetSourceUtils.getLinkedUserKey(source), "");
        // True only when the job is not linked to the current user and the stored preference for
        // this source equals the org id followed directly by the active account id. For example,
        // org "X" and account "7" must give "X7".
        return !isLinked() && sourceCache.equals((CustomStrings.getOrgId() + wpridActivePerson));
    }

    private int getNetworkType(final boolean isWifiOnly) {
        if (isWifiOnly) {
            // Unmetered networks stand in for Wi-Fi here, and otherwise any connection is allowed.
            return JobInfo.NETWORK_TYPE_UNMETERED;
        }

        return JobInfo.NETWORK_TYPE_ANY;
    }
}
