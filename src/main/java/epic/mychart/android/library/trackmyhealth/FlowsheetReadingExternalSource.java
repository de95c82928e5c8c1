package epic.mychart.android.library.trackmyhealth;

/** The app that health readings are synced from; the value is what the server and the web page know it by. */
public enum FlowsheetReadingExternalSource {
    UNKNOWN(0),
    GOOGLE_FIT(1),
    HEALTH_CONNECT(2);

    private final int value;

    FlowsheetReadingExternalSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The source with the value, or UNKNOWN. */
    public static FlowsheetReadingExternalSource getExternalSource(int value) {
        for (FlowsheetReadingExternalSource source : values()) {
            if (source.value == value) {
                return source;
            }
        }
        return UNKNOWN;
    }
}
