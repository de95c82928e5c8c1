/*
 * Renders a localized logout entry for a dropdown menu; tapping it asks the shared application API
 * to log out, then calls the dismiss callback so the menu closes.
 */
package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.compose.localization.CoreComposeSR
import com.brivitra.patientengagement.core.compose.localization.Localization

/**
 * Bar menu item that triggers a logout.
 *
 * @param onDismiss callback to invoke when dismissing the dropdown menu.
 */
@Composable
fun CoreBarMenuItemLogOut(onDismiss: () -> Unit) {
    // The item is hidden only when the API exists and reports false; with a null API the
    // comparison is false, so the item still shows.
    if (applicationApi?.shouldEnableLogoutButton() == false) return
    val context = LocalContext.current
    // Keyed on context and onDismiss, so the click lambda is rebuilt only when one of them
    // changes.
    val onClick: () -> Unit = remember(context, onDismiss) { {
        applicationApi?.logout(context, null, false, false)
        onDismiss()
    } }
    DropdownMenuItem(
        onClick = onClick
    ) {
        Text(
            stringResource(Localization.compose.getCoreComposeSR(CoreComposeSR.id.core_compose_logout))
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun CoreBarMenuItemLogOutPreview() = CoreBarMenuItemLogOut {}
