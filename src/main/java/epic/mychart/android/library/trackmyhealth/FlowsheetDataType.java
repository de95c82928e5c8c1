/*
 * Maps each health measurement the app tracks to an integer flowsheet value and a display-name
 * string resource. For ten of the constants it also supplies what is needed to read that
 * measurement from the Google Fit REST API: a data source id, a value type, an icon and a unit
 * conversion. Incoming integers become constants through toDataType, which falls back to UNKNOWN.
 * A constant counts as a Google Fit row only when getGoogleFitRestRequestContent returns non-blank
 * text, and getGoogleFitRestRequestUrl turns that id plus a date range or a page token into a
 * request URL. Fetched readings then go through googleFitToCache to reach the one unit the
 * constant stores.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.googlefit.GoogleFitValueType;
import epic.mychart.android.library.utilities.UnitConverter;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.Date;

/**
 * Constants are declared neither in numeric order nor without gaps (32_000, 32_004, 32_006,
 * 32_001, and no 32_081 to 32_086), so ordinal() says nothing about the flowsheet value; every
 * lookup in this enum goes through getValue and toDataType.
 */
public enum FlowsheetDataType {
    /**
     * HEIGHT is kept in meters: readings already in meters pass through unchanged and every other
     * unit is converted to meters.
     */
    HEIGHT(32_000, R.string.wp_trackmyhealth_link_row_name_height) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_body;
        }

        // Converts one fetched reading into meters, using only the unit string to choose the
        // conversion.
        @Override
        public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
            // The normalized unit is matched against the labels below. The inch labels share their
            // branch with default, so any unit not listed is read as inches; for example 70 with
            // unit "yd" goes to inchesToMeters exactly as 70 with "in" would.
            switch(StringHelper.normalize(googleFitUnit)) {
                case "m":
                case "meter":
                case "meters":
                    return googleFitValue;
                case "cm":
                case "centimeter":
                case "centimeters":
                    return UnitConverter.centimetersToMeters(googleFitValue);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConverter.feetToMeters(googleFitValue);
                case "in":
                case "inch":
                case "inches":
                default:
                    return UnitConverter.inchesToMeters(googleFitValue);
            }
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            // Google Fit data source id; it becomes a path segment of the URL built by
            // getGoogleFitRestRequestUrl, and being non-blank makes isGoogleFitRow true.
            return "derived:com.google.height:com.google.android.gms:merge_height";
        }
    },
    /**
     * Constants given only a value and a name, like this one, keep every base default, so
     * isGoogleFitRow is false for them, getGoogleFitRestRequestUrl returns "", the value type is
     * null and the icon is 0.
     */
    BODY_FAT_PERCENTAGE(32_004, R.string.wp_trackmyhealth_link_row_name_body_fat_percentage),
    /**
     * BODY_TEMPERATURE is kept in Celsius; Celsius readings are returned as they arrive.
     */
    BODY_TEMPERATURE(32_006, R.string.wp_trackmyhealth_link_row_name_body_temperature) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            // Borrows HEIGHT's body icon, so changing HEIGHT's drawable changes this row's icon as
            // well.
            return HEIGHT.getImageResourceId();
        }

        @Override
        public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
            // These local indexes only select a branch of the second switch; their numbers are
            // never passed to UnitConverter.
            final int CELSIUS = 0, Fahrenheit = 3;

            int tempUnitIndex;
            // Two steps: this switch classifies the normalized unit as Celsius, Fahrenheit or
            // unrecognized (-1), and the next one returns Celsius values unchanged while sending
            // both Fahrenheit and -1 to fahrenheitToCelsius, so an unlisted unit such as "kelvin"
            // is converted as if it were Fahrenheit.
            switch(StringHelper.normalize(googleFitUnit)) {
                case "°c":
                case "degc":
                case "celsius":
                    tempUnitIndex = CELSIUS;
                    break;
                case "°f":
                case "degf":
                case "fahrenheit":
                    tempUnitIndex = Fahrenheit;
                    break;
                default:
                    tempUnitIndex = -1;
                    break;
            }
            switch(tempUnitIndex) {
                case CELSIUS:
                    return googleFitValue;
                case Fahrenheit:
                default:
                    return UnitConverter.fahrenheitToCelsius(googleFitValue);
            }
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.body.temperature:com.google.android.gms:merged";
        }
    },
    /**
     * WEIGHT is kept in kilograms; kilogram readings are returned unchanged.
     */
    WEIGHT(32_001, R.string.wp_trackmyhealth_link_row_name_weight) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_weight;
        }

        @Override
        public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
            final int KILOGRAMS = 0, POUNDS = 5;

            int massUnitIndex;
            // Same two-step pattern as BODY_TEMPERATURE: kilogram labels keep the value, while
            // pound labels and any unlisted unit, such as "st", fall through to poundsToKilograms.
            switch(StringHelper.normalize(googleFitUnit)) {
                case "kg":
                case "kilogram":
                case "kilograms":
                    massUnitIndex = KILOGRAMS;
                    break;
                case "lb":
                case "lbs":
                case "pound":
                case "pounds":
                    massUnitIndex = POUNDS;
                    break;
                default:
                    massUnitIndex = -1;
                    break;
            }
            switch(massUnitIndex) {
                case KILOGRAMS:
                    return googleFitValue;
                case POUNDS:
                default:
                    return UnitConverter.poundsToKilograms(googleFitValue);
            }
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.weight:com.google.android.gms:merge_weight";
        }
    },
    LEAN_BODY_MASS(32_002, R.string.wp_trackmyhealth_link_row_name_lean_body_mass),
    BODY_MASS_INDEX(32_003, R.string.wp_trackmyhealth_link_row_name_body_mass_index),
    /**
     * HEART_RATE has no conversion override, so the base googleFitToCache returns the reading
     * unchanged whatever unit string arrives.
     */
    HEART_RATE(32_005, R.string.wp_trackmyhealth_link_row_name_pulse) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_pulse;
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm";
        }
    },
    /**
     * SYSTOLIC's value type, icon and data source are also what DIASTOLIC returns, so changing any
     * of them here changes both rows.
     */
    SYSTOLIC(32_007, R.string.wp_trackmyhealth_link_row_name_blood_pressure_systolic) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_bloodpressure;
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_pressure:com.google.android.gms:merged";
        }
    },
    /**
     * DIASTOLIC delegates all three Google Fit methods to SYSTOLIC, so for the same dates both
     * rows build identical request URLs against the same blood pressure data source; nothing in
     * this enum separates the two readings.
     */
    DIASTOLIC(32_008, R.string.wp_trackmyhealth_link_row_name_blood_pressure_diastolic) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return SYSTOLIC.getGoogleFitValueType();
        }

        @Override
        public int getImageResourceId() {
            return SYSTOLIC.getImageResourceId();
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return SYSTOLIC.getGoogleFitRestRequestContent();
        }
    },
    RESPIRATORY_RATE(32_009, R.string.wp_trackmyhealth_link_row_name_respiratory_rate),
    FORCED_VITAL_CAPACITY(32_015, R.string.wp_trackmyhealth_link_row_name_forced_vital_capacity),
    FORCED_EXPIRATORY_VOLUME(32_016, R.string.wp_trackmyhealth_link_row_name_forced_expiratory_volume),
    PEAK_EXPIRATORY_FLOW_RATE(32_017, R.string.wp_trackmyhealth_link_row_name_peak_expiratory_flow_rate),
    INHALER_USAGE(32_025, R.string.wp_trackmyhealth_link_row_name_inhaler_uses),
    /**
     * OXYGEN_SATURATION has no conversion override, so readings are stored exactly as fetched.
     */
    OXYGEN_SATURATION(32_010, R.string.wp_trackmyhealth_link_row_name_oxygen_saturation) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_blood_drop;
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.oxygen_saturation:com.google.android.gms:merged";
        }
    },
    PERIPHERAL_PERFUSION(32_011, R.string.wp_trackmyhealth_link_row_name_peripheral_perfusion_index),
    BLOOD_ALCOHOL_CONTENT(32_014, R.string.wp_trackmyhealth_link_row_name_blood_alcohol_content),
    /**
     * BLOOD_GLUCOSE is kept in the millimoles-per-liter form: readings labelled that way are
     * returned unchanged.
     */
    BLOOD_GLUCOSE(32_012, R.string.wp_trackmyhealth_link_row_name_blood_glucose) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_glucose;
        }

        @Override
        public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
            final int MILLIMOLES_PER_LITER = 0, MILLIGRAMS_PER_DECILITER = 3;

            int bloodGlucoseUnitIndex;
            // The first switch picks mmol/L, mg/dL or unrecognized (-1); the second sends mg/dL
            // and -1 alike to mgPerDlToMmolPerLiter, so a reading with an unlisted unit is
            // converted as if it were mg/dL.
            switch(StringHelper.normalize(googleFitUnit)) {
                case "mmol/l":
                case "mmoll":
                case "mmol":
                    bloodGlucoseUnitIndex = MILLIMOLES_PER_LITER;
                    break;
                case "mg/dl":
                case "mgdl":
                    bloodGlucoseUnitIndex = MILLIGRAMS_PER_DECILITER;
                    break;
                default:
                    bloodGlucoseUnitIndex = -1;
                    break;
            }
            switch(bloodGlucoseUnitIndex) {
                case MILLIMOLES_PER_LITER:
                    return googleFitValue;
                case MILLIGRAMS_PER_DECILITER:
                default:
                    return UnitConverter.mgPerDlToMmolPerLiter(googleFitValue);
            }
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_glucose:com.google.android.gms:merged";
        }
    },
    ELECTRODERMAL_ACTIVITY(32_013, R.string.wp_trackmyhealth_link_row_name_electrodermal_activity),
    /**
     * STEP_COUNT is the only constant whose value type is INTEGER_VALUE; every other constant that
     * overrides the value type returns FLOAT_POINT_VALUE. It has no conversion override, so counts
     * pass through unchanged.
     */
    STEP_COUNT(32_018, R.string.wp_trackmyhealth_link_row_name_steps) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.INTEGER_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_steps;
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps";
        }
    },
    /**
     * DISTANCE_WALKING_RUNNING is kept in meters, like HEIGHT, but it accepts kilometers and miles
     * instead of centimeters and inches.
     */
    DISTANCE_WALKING_RUNNING(32_019, R.string.wp_trackmyhealth_link_row_name_distance_total) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_running;
        }

        @Override
        public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
            // Mile labels share their branch with default, so an unlisted unit such as "yd" is
            // converted with milesToMeters.
            switch(StringHelper.normalize(googleFitUnit)) {
                case "m":
                case "meter":
                case "meters":
                    return googleFitValue;
                case "km":
                case "kilometer":
                case "kilometers":
                    return UnitConverter.kilometersToMeters(googleFitValue);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConverter.feetToMeters(googleFitValue);
                case "mi":
                case "mile":
                case "miles":
                default:
                    return UnitConverter.milesToMeters(googleFitValue);
            }
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta";
        }
    },
    DISTANCE_CYCLING(32_020, R.string.wp_trackmyhealth_link_row_name_distance_cycling),
    /**
     * BASAL_ENERGY_BURNED supplies a value type and an icon but an empty data source, so
     * isGoogleFitRow is false and getGoogleFitRestRequestUrl returns "" for it, while
     * getGoogleFitValueType and getImageResourceId still return non-default answers to any caller.
     */
    BASAL_ENERGY_BURNED(32_021, R.string.wp_trackmyhealth_link_row_name_resting_calories) {
        @NonNull
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_flame;
        }

        @NonNull
        @Override
        public String getGoogleFitRestRequestContent() {
            //No Google Fit data source is requested for resting calories.
            return "";
        }
    },
    ACTIVE_ENERGY_BURNED(32_022, R.string.wp_trackmyhealth_link_row_name_active_calories),
    FLOORS_CLIMBED(32_023, R.string.wp_trackmyhealth_link_row_name_flights_climbed),
    NUMBER_OF_TIMES_FALLEN(32_024, R.string.wp_trackmyhealth_link_row_name_number_of_times_fallen),
    DIETARY_FAT_TOTAL(32_026, R.string.wp_trackmyhealth_link_row_name_dietary_total_fat),
    DIETARY_FAT_POLYUNSATURATED(32_027, R.string.wp_trackmyhealth_link_row_name_dietary_polyunsaturated_fat),
    DIETARY_FAT_MONOUNSATURATED(32_028, R.string.wp_trackmyhealth_link_row_name_dietary_monounsaturated_fat),
    DIETARY_FAT_SATURATED(32_029, R.string.wp_trackmyhealth_link_row_name_dietary_saturated_fat),
    DIETARY_CHOLESTEROL(32_030, R.string.wp_trackmyhealth_link_row_name_dietary_cholesterol),
    DIETARY_SODIUM(32_031, R.string.wp_trackmyhealth_link_row_name_dietary_sodium),
    DIETARY_CARBOHYDRATES(32_032, R.string.wp_trackmyhealth_link_row_name_dietary_carbohydrates),
    DIETARY_FIBER(32_033, R.string.wp_trackmyhealth_link_row_name_dietary_fiber),
    DIETARY_SUGAR(32_034, R.string.wp_trackmyhealth_link_row_name_dietary_sugar),
    DIETARY_ENERGY_CONSUMED(32_035, R.string.wp_trackmyhealth_link_row_name_dietary_calories),
    DIETARY_PROTEIN(32_036, R.string.wp_trackmyhealth_link_row_name_dietary_protein),
    DIETARY_VITAMIN_A(32_037, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_a),
    DIETARY_THIAMIN(32_038, R.string.wp_trackmyhealth_link_row_name_dietary_thiamin),
    DIETARY_RIBOFLAVIN(32_039, R.string.wp_trackmyhealth_link_row_name_dietary_riboflavin),
    DIETARY_NIACIN(32_040, R.string.wp_trackmyhealth_link_row_name_dietary_niacin),
    DIETARY_PANTOTHENIC_ACID(32_041, R.string.wp_trackmyhealth_link_row_name_dietary_pantothenic_acid),
    DIETARY_VITAMIN_B6(32_042, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b6),
    DIETARY_BIOTIN(32_043, R.string.wp_trackmyhealth_link_row_name_dietary_biotin),
    DIETARY_FOLIC_ACID(32_044, R.string.wp_trackmyhealth_link_row_name_dietary_folic_acid),
    DIETARY_VITAMIN_B12(32_045, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b12),
    DIETARY_VITAMIN_C(32_046, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_c),
    DIETARY_VITAMIN_D(32_047, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_d),
    DIETARY_VITAMIN_E(32_048, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_e),
    DIETARY_VITAMIN_K(32_049, R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_k),
    DIETARY_CALCIUM(32_050, R.string.wp_trackmyhealth_link_row_name_dietary_calcium),
    DIETARY_IRON(32_051, R.string.wp_trackmyhealth_link_row_name_dietary_iron),
    DIETARY_PHOSPHORUS(32_052, R.string.wp_trackmyhealth_link_row_name_dietary_phosphorus),
    DIETARY_IODINE(32_053, R.string.wp_trackmyhealth_link_row_name_dietary_iodine),
    DIETARY_MAGNESIUM(32_054, R.string.wp_trackmyhealth_link_row_name_dietary_magnesium),
    DIETARY_ZINC(32_055, R.string.wp_trackmyhealth_link_row_name_dietary_zinc),
    DIETARY_SELENIUM(32_056, R.string.wp_trackmyhealth_link_row_name_dietary_selenium),
    DIETARY_COPPER(32_057, R.string.wp_trackmyhealth_link_row_name_dietary_copper),
    DIETARY_MANGANESE(32_058, R.string.wp_trackmyhealth_link_row_name_dietary_manganese),
    DIETARY_CHROMIUM(32_059, R.string.wp_trackmyhealth_link_row_name_dietary_chromium),
    DIETARY_MOLYBDENUM(32_060, R.string.wp_trackmyhealth_link_row_name_dietary_molybdenum),
    DIETARY_CHLORIDE(32_061, R.string.wp_trackmyhealth_link_row_name_dietary_chloride),
    DIETARY_POTASSIUM(32_062, R.string.wp_trackmyhealth_link_row_name_dietary_potassium),
    DIETARY_CAFFEINE(32_063, R.string.wp_trackmyhealth_link_row_name_dietary_caffeine),
    INSULIN_DELIVERY_BASAL(32_064, R.string.wp_trackmyhealth_basal_insulin_delivery),
    INSULIN_DELIVERY_BOLUS(32_065, R.string.wp_trackmyhealth_bolus_insulin_delivery),
    WAIST_CIRCUMFERENCE(32_066, R.string.wp_trackmyhealth_link_row_name_waist_circumference),
    RESTING_HEART_RATE(32_067, R.string.wp_trackmyhealth_link_row_name_resting_heart_rate),
    HEART_RATE_VARIABILITY(32_068, R.string.wp_trackmyhealth_link_row_name_heart_rate_variability),
    VO2_MAX(32_069, R.string.wp_trackmyhealth_link_row_name_vo2_max),
    PUSH_COUNT(32_070, R.string.wp_trackmyhealth_link_row_name_pushes),
    DISTANCE_WHEELCHAIR(32_071, R.string.wp_trackmyhealth_link_row_name_wheelchair_distance),
    SWIMMING_STROKE_COUNT(32_072, R.string.wp_trackmyhealth_link_row_name_swimming_strokes),
    DISTANCE_SWIMMING(32_073, R.string.wp_trackmyhealth_link_row_name_swimming_distance),
    DISTANCE_DOWNHILL_SNOW_SPORTS(32_074, R.string.wp_trackmyhealth_link_row_name_downhill_snow_sports_distance),
    BASAL_BODY_TEMPERATURE(32_075, R.string.wp_trackmyhealth_link_row_name_basal_body_temperature),
    UV_EXPOSURE(32_076, R.string.wp_trackmyhealth_link_row_name_uv_index),
    HEADPHONE_AUDIO_EXPOSURE(32_077, R.string.wp_trackmyhealth_link_row_name_headphone_audio_levels),
    ENVIRONMENTAL_AUDIO_EXPOSURE(32_078, R.string.wp_trackmyhealth_link_row_name_environmental_sound_levels),
    DIETARY_WATER(32_079, R.string.wp_trackmyhealth_link_row_name_water),
    MINDFUL_SESSION(32_080, R.string.wp_trackmyhealth_link_row_name_mindful_minutes),
    TOOTHBRUSHING_EVENT(32_087, R.string.wp_trackmyhealth_link_row_name_toothbrushing),
    EXERCISE_TIME(32_088, R.string.wp_trackmyhealth_link_row_name_exercise_minutes),
    STAND_TIME(32_089, R.string.wp_trackmyhealth_link_row_name_stand_minutes),
    WALKING_HEART_RATE_AVERAGE(32_091, R.string.wp_trackmyhealth_link_row_name_walking_heart_rate_average),
    IRREGULAR_HEART_RHYTHM_EVENT(32_092, R.string.wp_trackmyhealth_link_row_name_irregular_heart_rhythm_event),
    LOW_HEART_RATE_EVENT(32_093, R.string.wp_trackmyhealth_link_row_name_low_heart_rate_event),
    HIGH_HEART_RATE_EVENT(32_094, R.string.wp_trackmyhealth_link_row_name_high_heart_rate_event),
    WALKING_ASYMMETRY_PERCENTAGE(32_095, R.string.wp_trackmyhealth_link_row_name_walking_asymmetry),
    WALKING_DOUBLE_SUPPORT_PERCENTAGE(32_096, R.string.wp_trackmyhealth_link_row_name_double_support_time),
    WALKING_STEP_LENGTH(32_097, R.string.wp_trackmyhealth_link_row_name_walking_step_length),
    WALKING_SPEED(32_098, R.string.wp_trackmyhealth_link_row_name_walking_speed),
    WALKING_STEADINESS(32_099, R.string.wp_trackmyhealth_link_row_name_walking_steadiness),
    STAIR_ASCENT_SPEED(32_101, R.string.wp_trackmyhealth_link_row_name_stair_ascent_speed),
    STAIR_DESCENT_SPEED(32_102, R.string.wp_trackmyhealth_link_row_name_stair_descent_speed),
    SIX_MINUTE_WALK_TEST(32_103, R.string.wp_trackmyhealth_link_row_name_six_minute_walk),
    /**
     * UNKNOWN is what toDataType returns for unmatched values, and its own value -1 also maps back
     * to it. Its name resource is 0, which is not a real string id, so getName on UNKNOWN ends in
     * Android's getString throwing Resources.NotFoundException.
     */
    UNKNOWN(-1, 0);

    /**
     * Flowsheet value passed in the constructor; nothing in this enum reassigns it, and getValue
     * and toDataType read it.
     */
    private int _value;
    /**
     * String resource id for the display name, read only by getName.
     */
    private int _nameResource;

    FlowsheetDataType(int value, @StringRes int nameResource) {
        this._value = value;
        this._nameResource = nameResource;
    }

    /**
     * Linear scan over values() in declaration order, returning the first constant whose value
     * equals the argument. Example: toDataType(32_008) returns DIASTOLIC, and toDataType(32_090),
     * which no constant uses, returns UNKNOWN. values() hands back a fresh array on each call, so
     * every lookup copies all constants.
     */
    public static FlowsheetDataType toDataType(int value) {
        for (FlowsheetDataType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return UNKNOWN;
    }

    public String getGoogleFitRestRequestUrl(@NonNull Date startDate, @NonNull Date endDate, @Nullable String pageToken) {
        // Appending six zeros to a millisecond count as text multiplies it by one million without
        // any long arithmetic that could overflow; for example 1500 ms becomes "1500000000"
        // nanoseconds.
        final String LONG_STRING_MILLISECONDS_TO_NANOSECONDS = "000000";

        // Rows without a data source return "" before the dates or the token are read, so an empty
        // URL marks a type with nothing to fetch.
        String dataSourceId = getGoogleFitRestRequestContent();
        if (StringUtils.isNullOrWhiteSpace(dataSourceId)) {
            return "";
        }

        // With a null or blank token, a whole dataset is requested for the range; start and end
        // getTime() values of 1500 and 2500 give a path ending in
        // "/datasets/1500000000-2500000000".
        if (StringUtils.isNullOrWhiteSpace(pageToken)) {
            long startDateMilliseconds = startDate.getTime();
            long endDateMilliseconds = endDate.getTime();

            return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + dataSourceId + "/datasets/" + startDateMilliseconds + LONG_STRING_MILLISECONDS_TO_NANOSECONDS + "-" + endDateMilliseconds + LONG_STRING_MILLISECONDS_TO_NANOSECONDS;
        } else {
            // With a token, the dates are ignored and the token goes through Uri.encode, so
            // characters such as '/' or '=' stay inside the single pageToken query value.
            return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + dataSourceId + "/dataPointChanges?" + "pageToken=" + Uri.encode(pageToken);
        }
    }

    /**
     * Resolves the stored string resource against the given Context, so the name follows that
     * Context's locale and configuration.
     */
    public String getName(Context context) {
        return context.getString(_nameResource);
    }

    /**
     * No constant overrides this, so every type, UNKNOWN included, reports POSITIVE_ONLY.
     */
    public FlowsheetDataSign getSign() {
        return FlowsheetDataSign.POSITIVE_ONLY;
    }

    public int getValue() {
        return _value;
    }
    /**
     * True for exactly the ten constants whose getGoogleFitRestRequestContent returns non-blank
     * text: HEIGHT, BODY_TEMPERATURE, WEIGHT, HEART_RATE, SYSTOLIC, DIASTOLIC, OXYGEN_SATURATION,
     * BLOOD_GLUCOSE, STEP_COUNT and DISTANCE_WALKING_RUNNING. Content made only of whitespace
     * would also count as no row.
     */
    public boolean isGoogleFitRow() {
        String googleFitRequestContent = getGoogleFitRestRequestContent();
        return !StringUtils.isNullOrWhiteSpace(googleFitRequestContent);
    }
    /**
     * Base default is an empty id, which both isGoogleFitRow and getGoogleFitRestRequestUrl read
     * as having no Google Fit source.
     */
    @NonNull
    public String getGoogleFitRestRequestContent() {
        return "";
    }
    /**
     * Returns null for every constant without an override, so callers must check for null before
     * using the type of a row that is not a Google Fit row.
     */
    @Nullable
    public GoogleFitValueType getGoogleFitValueType() {
        return null;
    }
    /**
     * 0 stands for no drawable here and is returned by every constant without an icon override,
     * UNKNOWN included.
     */
    @DrawableRes
    public int getImageResourceId() {
        return 0;
    }
    /**
     * Identity default: the value passes through and the unit string is ignored. HEART_RATE,
     * SYSTOLIC, DIASTOLIC, OXYGEN_SATURATION and STEP_COUNT all get this behavior, since only four
     * constants override the conversion.
     */
    public double googleFitToCache(double googleFitValue, @NonNull String googleFitUnit) {
        return googleFitValue;
    }
}
