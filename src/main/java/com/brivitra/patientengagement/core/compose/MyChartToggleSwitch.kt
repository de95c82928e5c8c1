package com.brivitra.patientengagement.core.compose

import android.content.Context
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * A switch that shows an on/off state in the theme's tint; the row around it handles taps.
 */
@Composable
fun MyChartToggleSwitch(context: Context, active: Boolean, theme: IPETheme) {
    val tint = Color(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR))
    Switch(
        checked = active,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(checkedThumbColor = tint, checkedTrackColor = tint)
    )
}
