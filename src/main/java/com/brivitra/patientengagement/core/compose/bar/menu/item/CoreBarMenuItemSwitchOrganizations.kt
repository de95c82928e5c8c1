/*
 * Renders a localized dropdown menu entry that asks the shared application API to switch
 * organizations with the current context, then dismisses the menu; unlike the logout entry, it has
 * no visibility check.
 */
package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.compose.localization.CoreComposeSR
import com.brivitra.patientengagement.core.compose.localization.Localization

/**
 * Bar menu item that switches organizations.
 *
 * @param onDismiss callback to invoke when dismissing the dropdown menu.
 */
@Composable
fun CoreBarMenuItemSwitchOrganizations(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val onClick: () -> Unit = remember(onDismiss, context) { {
        // With a null API the switch is skipped, but onDismiss still runs, so the menu closes
        // either way.
        applicationApi?.switchOrg(context)
        onDismiss()
    } }
    DropdownMenuItem(
        onClick = onClick
    ) {
        Text(
            stringResource(Localization.compose.getCoreComposeSR(CoreComposeSR.id.core_compose_switch_organizations))
        )
    }
}
