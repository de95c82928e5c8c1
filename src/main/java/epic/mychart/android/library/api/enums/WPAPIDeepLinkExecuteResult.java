package epic.mychart.android.library.api.enums;

/**
 * The outcome of running a deep link.
 */
public enum WPAPIDeepLinkExecuteResult {
    ExecuteSuccess,
    ExecuteFailedH2GUnsupported,
    /** The link was not run: its feature has no screen here, or it named another organization. */
    ExecuteFailed
}
