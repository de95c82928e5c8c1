package epic.mychart.android.library.trackmyhealth;

/** Which signs a flowsheet row's values may take. */
public enum FlowsheetDataSign {
    POSITIVE_ONLY
}
