package epic.mychart.android.library.customobjects;

/**
 * An error from a call to the organization's server, with the exception that caused it.
 */
public class PhonebookError {
    private Exception exception;

    public PhonebookError() {
    }

    /**
     * Records the exception that caused this error.
     */
    public void b(Exception e) {
        exception = e;
    }
}
