package epic.mychart.android.library.appointments

/** The parameters of the deep links that open an appointment. */
object AppointmentParams {
    /**
     * @param csn the appointment's contact serial number, sent as "ecsn" when encrypted, else "csn".
     * @param dat the appointment's date key, when known.
     * @param launchECheckIn whether the appointment opens straight into eCheck-In.
     * @param isArrival whether the appointment is opened from the arrival workflow.
     */
    @JvmStatic
    fun createDeepLinkParams(csn: String, isCsnEncrypted: Boolean, dat: String?, launchECheckIn: Boolean, isArrival: Boolean): HashMap<String, String> {
        val params = HashMap<String, String>()
        params[if (isCsnEncrypted) "ecsn" else "csn"] = csn
        dat?.let { params["dat"] = it }
        if (launchECheckIn) params["launchecheckin"] = "1"
        if (isArrival) params["isarrival"] = "1"
        return params
    }
}
