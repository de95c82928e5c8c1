package epic.mychart.android.library.timer

import android.os.SystemClock

/**
 * The SDK's idle timer: while it runs, the session times out once the timeout passes without a
 * reset. A stopped timer never times the session out.
 */
object SessionTimer {
    var timeoutMillis: Long = 15 * 60 * 1000L

    private var startedAt: Long? = null

    val isRunning: Boolean
        get() = startedAt != null

    @JvmStatic
    fun isTimedOut(): Boolean {
        val start = startedAt ?: return false
        return SystemClock.elapsedRealtime() - start >= timeoutMillis
    }

    internal fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    internal fun stop() {
        startedAt = null
    }
}
