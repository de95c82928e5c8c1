package epic.mychart.android.library.healthlinks

import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.utilities.StringHelper

/**
 * Defines the possible unit values, each with the synonyms that resolve to it.
 */

enum class FlowsheetReadingUnit(val synonyms: Array<String>) {
    Unknown(arrayOf( "")),
    Inch(arrayOf("in", "inch", "inches")),
    Foot(arrayOf("ft", "foot", "feet")),
    Mile(arrayOf("mi", "mile", "miles")),
    Meter(arrayOf("m", "meter", "meters")),
    Kilometer(arrayOf("km", "kilometer", "kilometers")),
    Ounce(arrayOf("oz", "ounce", "ounces")),
    Pound(arrayOf("lb", "pound", "pounds")),
    Microgram(arrayOf("μg", "mcg", "microgram", "micrograms")),
    Milligram(arrayOf("mg", "milligram", "milligrams")),
    Gram(arrayOf("g", "gram", "grams")),
    Kilogram(arrayOf("kg", "kilogram", "kilograms")),
    Fahrenheit(arrayOf("˚f", "degf", "fahrenheit")),
    Celsius(arrayOf("˚c", "degc", "celsius")),
    MillimolesPerLiter(arrayOf("mmol", "mmoll", "mmol/l")),
    MilligramsPerDeciliter(arrayOf("mgdl", "mg/dl")),
    Calories(arrayOf("cal", "calorie", "calories")),
    Joules(arrayOf("j", "joule", "joules")),
    Kilocalories(arrayOf("kcal", "kilocalorie", "kilocalories")),
    Kilojoules(arrayOf("kj", "kilojoule", "kilojoules")),
    FluidOunces(arrayOf("fl oz", "fluid ounce", "fluid ounces")),
    Milliliters(arrayOf("ml", "milliliter", "milliliters")),
    Liters(arrayOf("l", "liter", "liters")),
    MillimetersOfMercury(arrayOf("mmhg"));


    // Resolves a unit from one of its synonyms
    companion object SynonymLookup {
        /**
         * Null, empty or whitespace-only input returns Unknown without being normalized.
         */
        fun fromSynonym(inputSynonym: String?): FlowsheetReadingUnit {
            if (StringUtils.isNullOrWhiteSpace(inputSynonym)) {
                return Unknown
            }

            // Enumerate all of the synonyms to see if their is a match
            StringHelper.normalize(inputSynonym).let {
                // Units are checked in declaration order, and the first unit listing the synonym
                // wins.
                for (healthConnectUnit: FlowsheetReadingUnit in FlowsheetReadingUnit.values()) {
                    // if there is a match return it.
                    if (healthConnectUnit.synonyms.contains(it)) {
                        return healthConnectUnit
                    }
                }
            }

            // If no match is found then return that it is unknown.
            return Unknown
        }
    }
}
