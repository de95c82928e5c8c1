package epic.mychart.android.library.trackmyhealth;

/** A reading whose value is text (such as a combined blood pressure) rather than a number. */
public enum FlowsheetRowValueType {
    STRING
}
