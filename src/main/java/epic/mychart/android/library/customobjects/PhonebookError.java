package epic.mychart.android.library.customobjects;

import androidx.annotation.Nullable;

/**
 * An error of a call to the organization's server, with the exception that caused it when there
 * was one.
 */
public class PhonebookError {
    @Nullable
    private Exception _exception;

    public PhonebookError() {
    }

    /** Records the exception that caused the error. */
    public void b(@Nullable Exception exception) {
        _exception = exception;
    }
}
