package epic.mychart.android.library.customobjects;

/** A failed web service call, with the message the server or the connection gave. */
public class PhonebookError {
    private String message;

    public PhonebookError() {
    }

    public PhonebookError(String message) {
        this.message = message;
    }

    /**
     * Records the exception that caused this error, as its message.
     */
    public void b(Exception e) {
        message = e.getMessage();
    }

    public String getMessage() {
        return message;
    }
}
