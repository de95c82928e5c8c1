package epic.mychart.android.library.healthlinks

import android.content.Context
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
import com.google.android.gms.common.api.Scope
import epic.mychart.android.library.googlefit.GoogleFitValueType
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import java.util.Date
import kotlin.reflect.KClass

/** The Google Fit read scope that a row's data needs. */
enum class GoogleFitScope(private val scopeUri: String) {
    BODY("https://www.googleapis.com/auth/fitness.body.read"),
    BODY_TEMPERATURE("https://www.googleapis.com/auth/fitness.body_temperature.read"),
    HEART_RATE("https://www.googleapis.com/auth/fitness.heart_rate.read"),
    BLOOD_PRESSURE("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    OXYGEN_SATURATION("https://www.googleapis.com/auth/fitness.oxygen_saturation.read"),
    BLOOD_GLUCOSE("https://www.googleapis.com/auth/fitness.blood_glucose.read"),
    ACTIVITY("https://www.googleapis.com/auth/fitness.activity.read"),
    LOCATION("https://www.googleapis.com/auth/fitness.location.read");

    fun getScope(): Scope = Scope(scopeUri)
}

/**
 * What each flowsheet row is in Google Fit and Health Connect: scopes, record types, units, value
 * types and request URLs. The row's own facts come from [FlowsheetDataType].
 */
object GoogleFitTypes {
    private const val BP_COMBINED = 32105

    private fun dataType(row: Int) = FlowsheetDataType.toDataType(if (row == BP_COMBINED) FlowsheetDataType.SYSTOLIC.value else row)

    @JvmStatic
    fun getScope(row: Int): GoogleFitScope? = when (dataType(row)) {
        FlowsheetDataType.HEIGHT, FlowsheetDataType.WEIGHT -> GoogleFitScope.BODY
        FlowsheetDataType.BODY_TEMPERATURE -> GoogleFitScope.BODY_TEMPERATURE
        FlowsheetDataType.HEART_RATE -> GoogleFitScope.HEART_RATE
        FlowsheetDataType.SYSTOLIC, FlowsheetDataType.DIASTOLIC -> GoogleFitScope.BLOOD_PRESSURE
        FlowsheetDataType.OXYGEN_SATURATION -> GoogleFitScope.OXYGEN_SATURATION
        FlowsheetDataType.BLOOD_GLUCOSE -> GoogleFitScope.BLOOD_GLUCOSE
        FlowsheetDataType.STEP_COUNT -> GoogleFitScope.ACTIVITY
        FlowsheetDataType.DISTANCE_WALKING_RUNNING -> GoogleFitScope.LOCATION
        else -> null
    }

    @JvmStatic
    fun getRecordType(row: Int): KClass<out Record>? = when (dataType(row)) {
        FlowsheetDataType.HEIGHT -> HeightRecord::class
        FlowsheetDataType.WEIGHT -> WeightRecord::class
        FlowsheetDataType.BODY_TEMPERATURE -> BodyTemperatureRecord::class
        FlowsheetDataType.HEART_RATE -> HeartRateRecord::class
        FlowsheetDataType.SYSTOLIC, FlowsheetDataType.DIASTOLIC -> BloodPressureRecord::class
        FlowsheetDataType.OXYGEN_SATURATION -> OxygenSaturationRecord::class
        FlowsheetDataType.BLOOD_GLUCOSE -> BloodGlucoseRecord::class
        FlowsheetDataType.STEP_COUNT -> StepsRecord::class
        FlowsheetDataType.DISTANCE_WALKING_RUNNING -> DistanceRecord::class
        else -> null
    }

    @JvmStatic
    fun getImageResource(row: Int): Int = dataType(row).imageResourceId

    @JvmStatic
    fun getRowName(row: Int, context: Context): String =
        dataType(row).let { if (it == FlowsheetDataType.UNKNOWN) "" else it.getName(context) }

    @JvmStatic
    fun getValueType(row: Int): GoogleFitValueType? = dataType(row).googleFitValueType

    /** The data set a row is read from; rows sharing one (the blood pressure rows) are read once. */
    @JvmStatic
    fun getDataTypeName(row: Int): String = dataType(row).googleFitRestRequestContent

    @JvmStatic
    fun buildRequestUrl(row: Int, start: Date, end: Date, pageToken: String?): String =
        dataType(row).getGoogleFitRestRequestUrl(start, end, pageToken)

    /** Steps and distance come as many small deltas, which are summed into one reading a day. */
    @JvmStatic
    fun isCombinedByDay(row: Int): Boolean =
        dataType(row) == FlowsheetDataType.STEP_COUNT || dataType(row) == FlowsheetDataType.DISTANCE_WALKING_RUNNING

    /** The unit the portal asks for (override), else the unit the sources give the row in. */
    @JvmStatic
    fun getUnit(row: Int, override: String?, source: FlowsheetReadingExternalSource?): FlowsheetReadingUnit {
        val unit = FlowsheetReadingUnit.fromSynonym(override)
        if (unit != FlowsheetReadingUnit.Unknown) {
            return unit
        }
        return when (dataType(row)) {
            FlowsheetDataType.HEIGHT, FlowsheetDataType.DISTANCE_WALKING_RUNNING -> FlowsheetReadingUnit.Meter
            FlowsheetDataType.WEIGHT -> FlowsheetReadingUnit.Kilogram
            FlowsheetDataType.BODY_TEMPERATURE -> FlowsheetReadingUnit.Celsius
            FlowsheetDataType.BLOOD_GLUCOSE -> FlowsheetReadingUnit.MillimolesPerLiter
            FlowsheetDataType.SYSTOLIC, FlowsheetDataType.DIASTOLIC -> FlowsheetReadingUnit.MillimetersOfMercury
            else -> FlowsheetReadingUnit.Unknown
        }
    }

    /** Converts a value in the sources' own unit (meters, kilograms, Celsius, mmol/L) to the unit. */
    @JvmStatic
    fun convertValue(row: Int, value: Double, unit: FlowsheetReadingUnit?): Double {
        if (unit == null || unit == FlowsheetReadingUnit.Unknown || unit == FlowsheetReadingUnit.MillimetersOfMercury) {
            return value
        }
        if (unit == FlowsheetReadingUnit.Fahrenheit) {
            return value * 9 / 5 + 32
        }
        // googleFitToCache turns one of the unit into the sources' unit, which is the factor to divide by.
        return value / dataType(row).googleFitToCache(1.0, unit.synonyms.last())
    }
}
