/*
 * Converts health readings to metric units as plain double arithmetic, with no rounding or range
 * checks.
 */
package epic.mychart.android.library.utilities;

/** Unit conversions for health readings. */
public final class UnitConverter {
    private UnitConverter() {
    }

    public static double centimetersToMeters(double centimeters) {
        return centimeters / 100;
    }

    public static double feetToMeters(double feet) {
        return feet * 0.3048;
    }

    public static double inchesToMeters(double inches) {
        return inches * 0.0254;
    }

    public static double kilometersToMeters(double kilometers) {
        return kilometers * 1000;
    }

    public static double milesToMeters(double miles) {
        return miles * 1609.344;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 32 is subtracted before scaling: 98.6 °F gives 66.6 * 5 / 9 = 37.0 °C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double poundsToKilograms(double pounds) {
        return pounds * 0.45359237;
    }

    public static double mgPerDlToMmolPerLiter(double mgPerDl) {
        // Dividing by 18 turns 90 mg/dL into 5.0 mmol/L.
        return mgPerDl / 18.0;
    }
}
