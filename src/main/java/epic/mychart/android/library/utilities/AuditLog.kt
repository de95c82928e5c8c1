package epic.mychart.android.library.utilities

import android.content.Context
import com.brivitra.patientengagement.core.utilities.AuditUtil
import epic.mychart.android.library.general.AuditEntry
import epic.mychart.android.library.general.WPUser

/** The audit entries of the current patient context. */
object AuditLog {
    private val entries = mutableListOf<AuditEntry>()

    /** [important] entries go first, so they survive when the log is read in order. */
    @JvmStatic
    @JvmOverloads
    fun log(entry: AuditEntry, important: Boolean = false) {
        if (important) entries.add(0, entry) else entries.add(entry)
    }

    /** Logs the active patient's context (as a context switch logs it). */
    @JvmStatic
    fun log(context: Context, important: Boolean, hasIdentifier: Boolean) {
        val patient = WPUser.getActivePatientOrNull() ?: return
        log(AuditEntry(AuditUtil.LogType.SwitchContext, AuditUtil.CommandActionType.Get, "WPR_ID=${patient.accountId}", hasIdentifier), important)
    }

    /** Records an action the user took, such as opening a document. */
    @JvmStatic
    fun logAction(message: String) = log(AuditEntry(AuditUtil.LogType.Action, AuditUtil.CommandActionType.Get, message), false)

    @JvmStatic
    fun clear() = entries.clear()
}
