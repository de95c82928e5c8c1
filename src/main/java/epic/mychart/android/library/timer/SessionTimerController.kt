package epic.mychart.android.library.timer

/**
 * Starts, stops and resets the SDK's idle timer ([SessionTimer]).
 */
object SessionTimerController {
    @JvmStatic
    fun startTimer() = SessionTimer.start()

    @JvmStatic
    fun stopTimer() = SessionTimer.stop()

    /** A reset counts as activity: a running timer starts its timeout again. */
    @JvmStatic
    fun resetTimer() {
        if (SessionTimer.isRunning) SessionTimer.start()
    }
}
