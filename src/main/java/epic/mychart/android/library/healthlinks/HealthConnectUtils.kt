/*
 * Decides whether the device's Health Connect can be used, keeps the background-read permission
 * status in preferences, asks for read permissions and reads new records for flowsheet rows as
 * FlowsheetReadings. Availability builds up in steps: getSdkStatus feeds isHealthConnectEnabled,
 * which in turn feeds isHealthConnectAvailable and getExternalSource. For reading, readFlowsheets
 * loads each row's saved page token, and readRecords either reads a time window or follows changes
 * from that token, putting the row's next token in the caller's pageTokens map. Each record is
 * split into timed values by toReadings and converted to the row's unit. In the sync service these
 * tokens are saved only once the portal has taken the upload.
 */
package epic.mychart.android.library.healthlinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.trackmyhealth.FlowsheetReading
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PreferenceUtils
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking

/** The device's Health Connect: whether it can be used, its permissions, and reading rows from it. */
object HealthConnectUtils {
    /**
     * Preference key for the background access status, stored as the enum constant's name;
     * clearState removes it.
     */
    private const val BACKGROUND_ACCESS_KEY = "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS"
    /**
     * The single permission that requestBackgroundPermission asks for.
     */
    private const val BACKGROUND_PERMISSION = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * UPDATE_REQUIRED counts as enabled but not as available, so the feature can be offered while
     * reads must wait for the update.
     */
    enum class HealthConnectSdkStatus { UNINSTALLED, UPDATE_REQUIRED, AVAILABLE }

    /**
     * Any client status other than the two named ones counts as UNINSTALLED.
     */
    @JvmStatic
    fun getSdkStatus(context: Context): HealthConnectSdkStatus = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_AVAILABLE -> HealthConnectSdkStatus.AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectSdkStatus.UPDATE_REQUIRED
        else -> HealthConnectSdkStatus.UNINSTALLED
    }

    /** Health Connect is switched on in the app's preferences and the device has it (maybe needing an update). */
    @JvmStatic
    fun isHealthConnectEnabled(context: Context?): Boolean = context != null
        && PreferenceUtils.getBoolean(MyChartManager.sPrefKeyHealthConnect, true)
        && getSdkStatus(context) != HealthConnectSdkStatus.UNINSTALLED

    /** Health Connect is enabled and ready to use now. */
    @JvmStatic
    fun isHealthConnectAvailable(context: Context?): Boolean =
        isHealthConnectEnabled(context) && getSdkStatus(context!!) == HealthConnectSdkStatus.AVAILABLE

    /** The linked job's source, else Health Connect where it is enabled, else Google Fit. */
    @JvmStatic
    fun getExternalSource(context: Context, scheduler: GoogleFitJobScheduler): FlowsheetReadingExternalSource = when {
        // A linked job keeps the source it was linked with, even if the Health Connect setting or
        // install state changes later.
        scheduler.isLinked -> scheduler.externalSource
        isHealthConnectEnabled(context) -> FlowsheetReadingExternalSource.HEALTH_CONNECT
        else -> FlowsheetReadingExternalSource.GOOGLE_FIT
    }

    /**
     * Any source other than HEALTH_CONNECT, null included, gets the Google Fit name.
     */
    @JvmStatic
    fun getSourceName(context: Context, source: FlowsheetReadingExternalSource?): String = context.getString(
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) R.string.wp_health_connect_name else R.string.wp_google_fit_name)

    /** The rows of the list that either source can read. */
    @JvmStatic
    fun getSupportedRowTypes(context: Context, rows: IntArray): IntArray =
        rows.filter { GoogleFitTypes.getRecordType(it) != null || GoogleFitTypes.getScope(it) != null }.toIntArray()

    /**
     * Pinning the intent to the store package opens the Health Connect listing there directly
     * rather than showing a chooser.
     */
    @JvmStatic
    fun getInstallIntent(): Intent = Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"))
        .setPackage("com.android.vending")
        .putExtra("overlay", true)

    /**
     * Returns UNKNOWN until a status has been stored; the stored text must be one of the enum's
     * constant names.
     */
    @JvmStatic
    fun getBackgroundAccessStatus(): HealthConnectBackgroundAccessStatus =
        HealthConnectBackgroundAccessStatus.valueOf(PreferenceUtils.getString(BACKGROUND_ACCESS_KEY, HealthConnectBackgroundAccessStatus.UNKNOWN.name))

    @JvmStatic
    fun setBackgroundAccessStatus(status: HealthConnectBackgroundAccessStatus) =
        PreferenceUtils.putString(BACKGROUND_ACCESS_KEY, status.name)

    /** Reading in the background needs no extra permission where Health Connect has no such feature. */
    @JvmStatic
    fun isBackgroundAccessNotRequired(): Boolean = try {
        // Uses the preference context, so callers need not pass a Context.
        HealthConnectClient.getOrCreate(PreferenceUtils.getContext()).features
            .getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) != HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Exception) {
        // Any failure, such as a client that cannot be created, is treated as needing no
        // background permission.
        true
    }

    /**
     * After this, getBackgroundAccessStatus returns UNKNOWN again.
     */
    @JvmStatic
    fun clearState() = PreferenceUtils.remove(BACKGROUND_ACCESS_KEY)

    /** Asks for read access to the rows; when all is granted already the callback gets it at once. */
    @JvmStatic
    fun requestPermissions(rows: Set<Int>, client: HealthConnectClient, fragment: Fragment,
                           launcher: ActivityResultLauncher<*>, callback: ActivityResultCallback<*>) {
        // Rows with no Health Connect record type are dropped, and rows sharing a record type
        // yield one permission because the result is a set.
        val permissions = rows.mapNotNull { GoogleFitTypes.getRecordType(it) }.map { HealthPermission.getReadPermission(it) }.toSet()
        // The fragment is not needed to make the request; only the launcher and callback are used.
        request(permissions, client, launcher, callback)
    }

    @JvmStatic
    fun requestBackgroundPermission(client: HealthConnectClient?, fragment: Fragment,
                                    launcher: ActivityResultLauncher<*>, callback: ActivityResultCallback<*>) {
        // With no client, neither the launcher nor the callback is called.
        client ?: return
        request(setOf(BACKGROUND_PERMISSION), client, launcher, callback)
    }

    /**
     * The casts rely on the launcher and callback being typed for Set<String>, as the Health
     * Connect permission contract is.
     */
    @Suppress("UNCHECKED_CAST")
    private fun request(permissions: Set<String>, client: HealthConnectClient, launcher: ActivityResultLauncher<*>, callback: ActivityResultCallback<*>) {
        // Blocks the calling thread until the granted set has been read.
        val granted = runBlocking { client.permissionController.getGrantedPermissions() }
        // An empty request is contained in any set, so it goes straight to the callback; the
        // callback gets every granted permission, not only the requested ones.
        if (granted.containsAll(permissions)) {
            (callback as ActivityResultCallback<Set<String>>).onActivityResult(granted)
        } else {
            (launcher as ActivityResultLauncher<Set<String>>).launch(permissions)
        }
    }

    /**
     * Reads the rows' new records: changes since the saved page token of a row, or the last [days]
     * days for a row without one. The next page token of each row is put in [pageTokens].
     */
    @JvmStatic
    fun readFlowsheets(context: Context?, userKey: String?, tokenKey: String, days: Int, rows: IntArray,
                       units: Map<Int, String>, client: HealthConnectClient,
                       pageTokens: HashMap<Int, String>): MutableMap<Int, List<FlowsheetReading>> {
        val result = HashMap<Int, List<FlowsheetReading>>()
        // Rows with no saved token under tokenKey get a windowed read in readRecords.
        val savedTokens = PageTokenStore.loadPageTokens(tokenKey, rows)
        for (row in rows) {
            // Rows with no record type are skipped and get neither a result entry nor a page
            // token.
            val type = GoogleFitTypes.getRecordType(row) ?: continue
            try {
                // readRecords writes pageTokens[row] even when a later step for the row throws.
                val records = runBlocking { readRecords(client, type, savedTokens[row] as String?, days, row, pageTokens) }
                // The unit comes from the row's entry in units, resolved for the Health Connect
                // source.
                val unit = GoogleFitTypes.getUnit(row, units[row], FlowsheetReadingExternalSource.HEALTH_CONNECT)
                // Heart rate records give one reading per sample; the time becomes epoch
                // milliseconds.
                val readings = records.flatMap { toReadings(row, it) }.map { (time, value) ->
                    FlowsheetReading(row, time.toEpochMilli(), "", GoogleFitTypes.isCombinedByDay(row), FlowsheetReadingExternalSource.HEALTH_CONNECT).apply {
                        // Converts from the source unit given by toReadings (meters, kilograms,
                        // Celsius, mmol/L and so on) to the row's unit.
                        this.value = GoogleFitTypes.convertValue(row, value, unit)
                        this.unit = unit
                    }
                }
                // Rows with no readings are left out of the result, though their next token may
                // still be in pageTokens.
                if (readings.isNotEmpty()) {
                    result[row] = readings
                }
            } catch (e: Exception) {
                // A failing row is reported and the loop goes on with the remaining rows.
                RowNameFormatter.reportTypeError(context, row, e, userKey)
            }
        }
        return result
    }

    private suspend fun readRecords(client: HealthConnectClient, type: kotlin.reflect.KClass<out Record>, token: String?,
                                    days: Int, row: Int, pageTokens: HashMap<Int, String>): List<Record> {
        // No saved token: take a fresh changes token for this type, then read the whole time
        // window.
        if (token == null) {
            val now = Instant.now()
            // Taking the token before the window read means records written during the read show
            // up in the next changes read instead of being missed.
            pageTokens[row] = client.getChangesToken(ChangesTokenRequest(setOf(type)))
            val windowRecords = ArrayList<Record>()
            var pageToken: String? = null
            do {
                // With days = 90 the filter spans [now − 90 days, now]; reusing one now for every
                // page keeps the window fixed while paging.
                val page = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(now.minus(days.toLong(), ChronoUnit.DAYS), now), pageToken = pageToken))
                windowRecords.addAll(page.records)
                // A null page token marks the last page.
                pageToken = page.pageToken
            } while (pageToken != null)
            return windowRecords
        }
        val records = ArrayList<Record>()
        // Holds the token to read from; after the loop it is the newest token, which the next run
        // should start from.
        var next = token
        do {
            val response = client.getChanges(next!!)
            // An expired token falls back to a windowed read, which replaces pageTokens[row] and
            // drops records gathered from earlier pages.
            if (response.changesTokenExpired) {
                return readRecords(client, type, null, days, row, pageTokens)
            }
            // Only inserted or updated records are kept; deletions are ignored.
            response.changes.filterIsInstance<UpsertionChange>().mapTo(records) { it.record }
            next = response.nextChangesToken
        } while (response.hasMore)
        // Stored so the next run reads only changes after these.
        pageTokens[row] = next!!
        return records
    }

    /** A record's values for the row, in the sources' own units, with their times. */
    private fun toReadings(row: Int, record: Record): List<Pair<Instant, Double>> = when (record) {
        is HeightRecord -> listOf(record.time to record.height.inMeters)
        is WeightRecord -> listOf(record.time to record.weight.inKilograms)
        is BodyTemperatureRecord -> listOf(record.time to record.temperature.inCelsius)
        is HeartRateRecord -> record.samples.map { it.time to it.beatsPerMinute.toDouble() }
        is BloodPressureRecord -> listOf(record.time to
            if (row == 32008) record.diastolic.inMillimetersOfMercury else record.systolic.inMillimetersOfMercury)
        is OxygenSaturationRecord -> listOf(record.time to record.percentage.value)
        is BloodGlucoseRecord -> listOf(record.time to record.level.inMillimolesPerLiter)
        is StepsRecord -> listOf(record.endTime to record.count.toDouble())
        is DistanceRecord -> listOf(record.endTime to record.distance.inMeters)
        else -> emptyList()
    }
}
