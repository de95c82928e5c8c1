package epic.mychart.android.library.healthlinks;

/** The outcome of uploading synced readings to the portal. */
public enum FlowsheetReadingsSyncResult {
    SUCCESS("Success"),
    BAD_VERSION("BadVersion"),
    DISCONNECTED("Disconnected"),
    PARTIAL_SUCCESS("PartialSuccess"),
    INVALID_DATA("InvalidData"),
    TIMEOUT("Timeout"),
    FAILURE("Failure");

    private final String value;

    FlowsheetReadingsSyncResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The result the portal's status names, or FAILURE. */
    static FlowsheetReadingsSyncResult fromValue(String value) {
        for (FlowsheetReadingsSyncResult result : values()) {
            if (result.value.equals(value)) {
                return result;
            }
        }
        return FAILURE;
    }
}
