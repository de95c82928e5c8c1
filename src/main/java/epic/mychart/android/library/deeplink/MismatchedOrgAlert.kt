package epic.mychart.android.library.deeplink

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.DialogUtil
import android.content.DialogInterface

/**
 * The alert shown when a deep link names an organization other than the one signed in to:
 * [onShown] runs as it appears and [onDismissed] once it is closed.
 */
class MismatchedOrgAlert(
    val orgId: String,
    private val onShown: () -> Unit,
    private val onDismissed: () -> Unit
) {
    fun show(context: Context) {
        onShown()
        DialogUtil.showAlert(context, context.getString(R.string.wp_deep_link_mismatched_org_title),
            context.getString(R.string.wp_deep_link_mismatched_org_message, orgId), null,
            object : DialogUtil.AlertDialogListener {
                override fun onButtonClicked(dialog: DialogInterface, which: Int) {}
                override fun onDismiss(dialog: DialogInterface) = onDismissed()
            })
    }
}
