package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.utilities.AuditUtil

/** One entry of the audit log: what was done, and whether it names a patient's identifier. */
class AuditEntry @JvmOverloads constructor(
    val logType: AuditUtil.LogType,
    val actionType: AuditUtil.CommandActionType,
    val message: String,
    val hasIdentifier: Boolean = false
)
