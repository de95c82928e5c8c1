package epic.mychart.android.library.api.enums;

/**
 * The outcome of running a deep link.
 */
public enum WPAPIDeepLinkExecuteResult {
    ExecuteSuccess,
    ExecuteFailedH2GUnsupported
}
