/*
 * Updating the current session encounter only clears the manager's current session state.
 */
package com.brivitra.patientengagement.core.mychartweb

internal suspend fun updateCurrentSessionEncounter() {
    WebSessionManager.instance.clearCurrentSessionState()
}
