package com.brivitra.patientengagement.core.session.theme.override

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.IBaseStyle
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Preview wiring with no-op callbacks.
 */
@Composable
private fun PreviewSiteWideOverrideView() {
    SiteWideOverrideView(
        SiteWideThemeOverrideActivity.customizeThemeStyles,
        SiteWideThemeOverrideActivity.createDefaultThemeSettings(SiteWideThemeOverrideActivity.customizeThemeStyles),
        { _, _, _ -> }, {}
    )
}

/**
 * Shows the ugly-sweater button, then one editable section per theme style.
 */
@Composable
fun SiteWideOverrideView(
    themeStyles: List<IBaseStyle>,
    themeSettings: ThemeSettings,
    onUpdateSetting: (String, String, String) -> Unit,
    configureUglySweater: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .verticalScroll(rememberScrollState())
    ) {
        AndroidView(
            // on below line creating a factory
            factory = { context ->
                // on below line initializing our button view.
                CoreButton(context).apply {
                    this.type = CoreButton.ButtonType.STANDARD
                    this.text = "Use Ugly Sweater"
                    this.priority = ButtonPriority.PRIMARY
                    this.tone = ButtonTone.POSITIVE
                    this.setOnClickListener {
                        configureUglySweater()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)

        )

        themeStyles.forEachIndexed { i, style ->
            if (0 != i) {
                Spacer(
                    modifier = Modifier
                        .height(1.dp)
                        .background(Color.LightGray)
                        .fillMaxWidth()
                )
            }

            SiteWideStyleView(
                style = style,
                themeSettings = themeSettings,
                onUpdateSetting = onUpdateSetting
            )
        }
    }
}

@Composable
fun SiteWideStyleView(
    style: IBaseStyle?,
    themeSettings: ThemeSettings,
    onUpdateSetting: (String, String, String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
    ) {
        // The early return sits inside the inline Column lambda, so a null style still emits an
        // empty padded Column but no title or fields.
        if (null == style) {
            return
        }

        MyChartText(
            style.themeStyleName,
            Modifier
                .padding(top = 8.dp, bottom = 8.dp),
            fontRamp = FontRamp.H3
        )

        // The shown value comes from the first style in themeSettings whose name matches. A
        // missing style or attribute shows as an empty string rather than null.
        style.attributeNames.forEach { attributeName: String ->
            val value = themeSettings.styles
                .firstOrNull() { it.name == style.themeStyleName }
                ?.getAttributeValue(attributeName)
                .orEmpty()

            MyChartTextField(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                label = style.themeStyleName,
                onValueChange = {
                    onUpdateSetting(style.themeStyleName, attributeName, it)
                }, value = value,
                enterDataMode = true
            )
        }
    }
}
