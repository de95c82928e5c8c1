package epic.mychart.android.library.api.enums;

/**
 * How an appointment arrival (check-in) workflow ended.
 */
public enum WPAPIAppointmentArrivalStatus {
    CHECKED_IN,
    SIGNED_IN,
    ERROR
}
