package epic.mychart.android.library.customobjects;

/** A failed web service call, with the message the server or the connection gave. */
public class PhonebookError {
    private final String message;

    public PhonebookError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
