package epic.mychart.android.library.utilities

import epic.mychart.android.library.general.AuditEntry

/** The audit entries of the current patient context. */
object AuditLog {
    private val entries = mutableListOf<AuditEntry>()

    /** [important] entries go first, so they survive when the log is read in order. */
    @JvmStatic
    @JvmOverloads
    fun log(entry: AuditEntry, important: Boolean = false) {
        if (important) entries.add(0, entry) else entries.add(entry)
    }

    @JvmStatic
    fun clear() = entries.clear()
}
