/*
 * Shows the signed-in organization's name as the top bar's logo text, tinted with the theme's bar
 * text colour.
 */
package com.brivitra.patientengagement.core.compose.image

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * The current organization's mark on the top bar: its brand name, else its website name.
 */
@Composable
fun EpicOrgBarLogo() {
    // A missing application API, user context or organization each yields null here.
    val organization = applicationApi?.currentUserContext?.organization
    // Brand name first, then website name, else empty text; kept to one line with an ellipsis.
    Text(
        text = organization?.myChartBrandName ?: organization?.websiteName ?: "",
        color = PEThemeProvider.getCurrentTheme().getBrandedColor(IPETheme.BrandedColor.BAR_TEXT_COLOR),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
