package epic.mychart.android.library.api.interfaces.listeners;

import android.app.Activity;

/**
 * Told by the SDK when a logout starts and when it has finished.
 */
public interface IWPOnLogoutListener {
    void onLogoutStarted(Activity activity);

    void onLogoutFinished(Activity activity);

    boolean shouldUseCustomUI();

    void canDismissUI();
}
