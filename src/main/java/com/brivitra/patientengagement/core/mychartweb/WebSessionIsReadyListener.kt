package com.brivitra.patientengagement.core.mychartweb

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting coroutine with the value reported by onWebSessionReady.
 */
internal class WebSessionIsReadyListener(
    private val continuation: Continuation<Boolean>
) : IWebSessionEventListener {
    /**
     * A continuation can be resumed only once, so this listener must receive just one ready event.
     */
    override fun onWebSessionReady(isWebSessionStartingPoint: Boolean) {
        continuation.resume(isWebSessionStartingPoint)
    }
}
