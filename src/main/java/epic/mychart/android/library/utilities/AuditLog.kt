package epic.mychart.android.library.utilities

import com.brivitra.patientengagement.core.utilities.AuditUtil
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

    /** Records an action the user took, such as opening a document. */
    @JvmStatic
    fun logAction(message: String) = log(AuditEntry(AuditUtil.LogType.Action, AuditUtil.CommandActionType.Get, message), false)

    @JvmStatic
    fun clear() = entries.clear()
}
