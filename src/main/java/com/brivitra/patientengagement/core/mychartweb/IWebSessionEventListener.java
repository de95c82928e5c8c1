package com.brivitra.patientengagement.core.mychartweb;

/**
 * Told when the web session's event queue has finished, and whether the session is ready.
 */
public interface IWebSessionEventListener {
    void onWebSessionReady(boolean success);
}
