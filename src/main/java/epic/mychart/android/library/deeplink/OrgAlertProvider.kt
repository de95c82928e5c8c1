package epic.mychart.android.library.deeplink

import java.io.Serializable

/** The alert a deep link shows when it is for an organization other than the signed-in one. */
class OrgAlertProvider(val orgId: String) : Serializable
