/*
 * Describes one request to the web session as a fixed value: an event type plus the user, patient
 * and encounter it applies to. Only the static factories can build an instance, and each one fixes
 * the type, so a caller picks the action by name and passes only the contexts. All four fields are
 * final, so an event cannot change after it is made. Consumers read it back through the getters.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * One event of the web session's queue: what to do, and for which user, patient and encounter.
 */
public class WebSessionEvent {
    /**
     * The factories below set these types; there is no factory here for SET_UP_LOGOUT.
     */
    public enum SessionEventType {
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        LOGOUT_CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT,
        CLEAR_SESSION_CONTEXT,
        SYNCHRONIZE_SESSION_CONTEXT,
        SYNCHRONIZE_ENCOUNTER_CONTEXT
    }

    private final SessionEventType _eventType;
    private final UserContext _userContext;
    private final PatientContext _patientContext;
    private final EncounterContext _encounterContext;

    /**
     * The private constructor makes the factories the only way to build an event and pair a type
     * with its contexts.
     */
    private WebSessionEvent(SessionEventType eventType, UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        _eventType = eventType;
        _userContext = userContext;
        _patientContext = patientContext;
        _encounterContext = encounterContext;
    }

    /**
     * The contexts are stored as given, with no null checks, so any of them may be null.
     */
    public static WebSessionEvent getInitEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent getKeepAliveEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, user, patient, encounter);
    }

    public static WebSessionEvent getCleanUpEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent getLogoutCleanUpEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.LOGOUT_CLEANUP_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent getSwitchContextEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, user, patient, encounter);
    }

    /**
     * Clearing needs no context, so the event carries none.
     */
    public static WebSessionEvent getClearContextEvent() {
        return new WebSessionEvent(SessionEventType.CLEAR_SESSION_CONTEXT, null, null, null);
    }

    public static WebSessionEvent getSyncContextEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        // This differs from getSyncEncounterEvent only in its type; both carry all three contexts.
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_SESSION_CONTEXT, user, patient, encounter);
    }

    public static WebSessionEvent getSyncEncounterEvent(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT, user, patient, encounter);
    }

    public SessionEventType getEventType() {
        return _eventType;
    }

    /**
     * The getters return null for the clear-context event, and for any context a factory was given
     * as null.
     */
    public UserContext getUserContext() {
        return _userContext;
    }

    public PatientContext getPatientContext() {
        return _patientContext;
    }

    public EncounterContext getEncounterContext() {
        return _encounterContext;
    }
}
