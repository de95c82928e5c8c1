package epic.mychart.android.library.utilities

import epic.mychart.android.library.R
import epic.mychart.android.library.general.AuditEntry

/** The audit entries of the current patient context. */
object AuditLog {
    private val entries = mutableListOf<AuditEntry>()

    /** [important] entries go first, so they survive when the log is read in order. */
    @JvmStatic
    fun log(entry: AuditEntry, important: Boolean) {
        if (important) entries.add(0, entry) else entries.add(entry)
    }

    @JvmStatic
    fun clear() = entries.clear()

    /** The flag drawn for a country (ISO code) in the organization search; a plain one for others. */
    @JvmStatic
    fun getFlagIcon(countryCode: String?): Int = when (countryCode?.uppercase()) {
        "US" -> R.drawable.wp_flag_icon_us
        "GB" -> R.drawable.wp_flag_icon_gb
        "NL" -> R.drawable.wp_flag_icon_nl
        else -> R.drawable.wp_flag_icon_none
    }
}
