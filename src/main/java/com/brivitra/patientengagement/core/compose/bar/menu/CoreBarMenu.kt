/*
 * Builds the top bar's overflow menu as an icon button that opens a dropdown with the
 * switch-organizations and log-out items. The open state lives in a remembered flag: the button
 * sets it, and a single remembered dismiss lambda clears it. That lambda is given to the dropdown
 * and to each item, so choosing an item closes the menu too.
 */
package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemLogOut
import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemSwitchOrganizations
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * The top bar's overflow menu: switch organizations and log out.
 */
@Composable
fun CoreBarMenu() {
    // Starts closed and survives recomposition, but not a configuration change, since it uses
    // remember rather than rememberSaveable.
    val expanded = remember { mutableStateOf(false) }
    // Remembered, so the same lambda instance is passed to the dropdown and the items on each
    // recomposition.
    val onDismiss = remember { { expanded.value = false } }
    // The Box anchors the dropdown to the icon button's position.
    Box {
        IconButton(onClick = { expanded.value = true }) {
            Icon(
                painter = painterResource(R.drawable.wp_more),
                contentDescription = stringResource(R.string.wp_core_bar_menu),
                tint = PEThemeProvider.getCurrentTheme().getBrandedColor(IPETheme.BrandedColor.BAR_BUTTON_COLOR)
            )
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = onDismiss) {
            CoreBarMenuItemSwitchOrganizations(onDismiss)
            CoreBarMenuItemLogOut(onDismiss)
        }
    }
}
