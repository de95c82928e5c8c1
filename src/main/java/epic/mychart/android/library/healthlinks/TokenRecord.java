/*
 * Holds a token value with its timestamp and a prefix. The two-argument constructor sets the
 * prefix to "", and nothing in this class changes the fields after construction.
 */
package epic.mychart.android.library.healthlinks;

final class TokenRecord {

    // <editor-fold desc="Properties">
    private String value;
    private String prefix;
    private long timestamp;

    String getValue() {
        return value;
    }

    long getTimestamp() {
        return timestamp;
    }

    String getPrefix() {
        return prefix;
    }
    // </editor-fold desc="Properties">

    public TokenRecord(final String value, final long timestamp) {
        this("", value, timestamp);
    }

    public TokenRecord(final String prefix, final String value, final long timestamp) {
        this.prefix = prefix;
        this.value = value;
        this.timestamp = timestamp;
    }
}
