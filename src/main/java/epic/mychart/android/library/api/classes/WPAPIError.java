package epic.mychart.android.library.api.classes;

import androidx.annotation.Nullable;

/**
 * An error the SDK reports to the host.
 */
public class WPAPIError {
    @Nullable
    private final String mMessage;

    public WPAPIError(@Nullable String message) {
        mMessage = message;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }
}
