package epic.mychart.android.library.customobjects;

/**
 * What went wrong with a request to the server.
 */
public class ErrorInfo {
    private final PhonebookError error;

    public ErrorInfo(PhonebookError error) {
        this.error = error;
    }
}
