/*
 * Holds one flowsheet reading as a mutable bean. The full constructor sets what identifies the
 * reading: row type, time, source id, day-combining flag and external source. Value, text value,
 * value type and unit are set afterwards through setters. The no-argument constructor leaves all
 * fields at Java defaults except the external source.
 */
package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.healthlinks.FlowsheetReadingUnit;

import java.util.Date;

/** One health reading of a flowsheet row, as read from a linked source and uploaded to the portal. */
public class FlowsheetReading {
    private int flowsheetType;
    private Date date;
    private String sourceId;
    private boolean combinedByDay;
    /**
     * Starts as UNKNOWN so a reading from the no-argument constructor reports a source; the full
     * constructor overwrites it, null included.
     */
    private FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;
    private double value;
    private String stringValue;
    /**
     * Left null unless set; STRING marks a reading whose value is text rather than a number.
     */
    private FlowsheetRowValueType valueType;
    private FlowsheetReadingUnit unit;

    public FlowsheetReading() {
    }

    public FlowsheetReading(int flowsheetType, long dateMillis, String sourceId, boolean combinedByDay,
                            FlowsheetReadingExternalSource externalSource) {
        this.flowsheetType = flowsheetType;
        // The time is taken as epoch milliseconds.
        this.date = new Date(dateMillis);
        this.sourceId = sourceId;
        this.combinedByDay = combinedByDay;
        this.externalSource = externalSource;
    }

    public int getFlowsheetType() {
        return flowsheetType;
    }

    public void setFlowsheetType(int flowsheetType) {
        this.flowsheetType = flowsheetType;
    }

    /**
     * Returns the stored Date itself, so changing the returned object changes this reading.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSourceId() {
        return sourceId;
    }

    public FlowsheetReadingExternalSource getExternalSource() {
        return externalSource;
    }

    public void setExternalSource(FlowsheetReadingExternalSource externalSource) {
        this.externalSource = externalSource;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    public void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    public FlowsheetReadingUnit getUnit() {
        return unit;
    }

    public void setUnit(FlowsheetReadingUnit unit) {
        this.unit = unit;
    }
}
