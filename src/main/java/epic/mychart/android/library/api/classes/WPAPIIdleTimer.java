package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.timer.SessionTimerController;

/**
 * The host's control of the SDK's idle timer.
 */
public final class WPAPIIdleTimer {
    private WPAPIIdleTimer() {
    }

    public static void stopTimer() {
        SessionTimerController.stopTimer();
    }
}
