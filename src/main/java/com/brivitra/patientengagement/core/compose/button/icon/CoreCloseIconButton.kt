/*
 * Renders a close icon button tinted with the current theme's bar button colour; the caller's
 * onClick runs on tap.
 */
package com.brivitra.patientengagement.core.compose.button.icon

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * The top bar's close ("X") button, in the bar's button color.
 */
@Composable
fun CoreCloseIconButton(onClick: () -> Unit) {
    // The theme is looked up during composition, so a theme change shows only when this
    // recomposes.
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(R.drawable.wp_close),
            contentDescription = stringResource(R.string.wp_generic_close),
            tint = PEThemeProvider.getCurrentTheme().getBrandedColor(IPETheme.BrandedColor.BAR_BUTTON_COLOR)
        )
    }
}
