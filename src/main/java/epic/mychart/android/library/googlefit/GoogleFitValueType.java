package epic.mychart.android.library.googlefit;

/**
 * How a Google Fit data point holds its value: the key of the value in the REST response.
 */
public enum GoogleFitValueType {
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    private final String valueTypeString;

    GoogleFitValueType(String valueTypeString) {
        this.valueTypeString = valueTypeString;
    }

    public String getValueTypeString() {
        return valueTypeString;
    }
}
