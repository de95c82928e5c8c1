package epic.mychart.android.library.customobjects;

import androidx.annotation.Nullable;

/** A failed web service call, with the message the server or the connection gave. */
public class PhonebookError {
    @Nullable
    private String message;

    public PhonebookError() {
    }

    public PhonebookError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** Records the exception that caused the error: its message becomes the error's. */
    public void setException(@Nullable Exception exception) {
        message = exception != null ? exception.getMessage() : null;
    }
}
