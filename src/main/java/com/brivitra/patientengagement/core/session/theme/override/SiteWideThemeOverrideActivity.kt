/*
 * Provides a screen for editing site-wide theme overrides, where each theme style's attributes
 * appear as text fields. Every edit is written into an in-memory ThemeSettings and saved as JSON
 * through the Application component API. On creation the settings come from the stored override
 * JSON. When nothing is stored or parsing throws, they are built from the styles' own attribute
 * values instead. SiteWideOverrideView lays out one section per style, SiteWideStyleView fills
 * each field from the matching entry and passes changes up through onUpdateSetting, and the
 * ugly-sweater action writes fixed values and relaunches the screen so it rereads them.
 */
package com.brivitra.patientengagement.core.session.theme.override

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyleAttribute
import com.brivitra.patientengagement.core.session.theme.styles.BodyTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.DisplayTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H1TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H2TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H3TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H4TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.IBaseStyle
import com.brivitra.patientengagement.core.session.theme.styles.InteractiveCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.LinkTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.SubtleTextStyle
import com.brivitra.patientengagement.core.utilities.GsonUtil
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
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

class SiteWideThemeOverrideActivity : CoreActivity() {

    companion object {
        /**
         * Styles offered for editing, in display order; their names and attributeNames drive both
         * the default settings and the fields shown.
         */
        internal val customizeThemeStyles: List<IBaseStyle> = listOf(
            RegularCardStyle(), InteractiveCardStyle(),
            DisplayTextStyle(), H1TextStyle(), H2TextStyle(), H3TextStyle(), H4TextStyle(), BodyTextStyle(), SubtleTextStyle(), LinkTextStyle(null),
        )

        /**
         * False when no Application component API is registered, as well as when it reports
         * overrides disabled.
         */
        internal val isUsingOverrideThemeSettings: Boolean
            get() {
                val appAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )
                return appAPI?.isSiteWideThemeOverridesEnabled ?: false
            }

        /**
         * Recomputed on every read. Blank or missing stored JSON and any exception while fetching
         * or parsing both fall back to defaults built from customizeThemeStyles.
         */
        internal val overrideThemeSettings: ThemeSettings
            get() = try {
                val appAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )

                val siteWideThemeOverrides = appAPI?.siteWideThemeOverrides
                if (!siteWideThemeOverrides.isNullOrBlank()) {
                    // Get the rules from a local string
                    GsonUtil.getGson().fromJson(
                        siteWideThemeOverrides,
                        ThemeSettings::class.java
                    )
                } else {
                    createDefaultThemeSettings(customizeThemeStyles)
                }
            } catch (ex: Exception) {
                createDefaultThemeSettings(customizeThemeStyles)
            }

        /**
         * Builds one ThemeStyle per given style, in the same order, with one attribute per name
         * holding that style's current value; only styles is set on the returned settings.
         */
        internal fun createDefaultThemeSettings(themeStyles: List<IBaseStyle>): ThemeSettings {
            val themeSettings = ThemeSettings()

            // Each ThemeStyle is named by the style's themeStyleName, which updateSetting and
            // SiteWideStyleView later match on.
            val styles = themeStyles.map { cardStyle ->
                ThemeStyle().apply {
                    name = cardStyle.themeStyleName

                    attributes = cardStyle.attributeNames.map { attribute ->
                        ThemeStyleAttribute().apply {
                            key = attribute
                            value = cardStyle.getAttributeValue(attribute)
                        }
                    }

                }
            }

            themeSettings.styles = styles

            return themeSettings
        }

    }

    /**
     * Filled in onCreate before setContent and mutated in place by updateSetting, so the composed
     * view and the saved JSON share one object.
     */
    private lateinit var themeSettings: ThemeSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        themeSettings = overrideThemeSettings

        // The callbacks route to this activity's methods, so edits made in the composed view reach
        // updateSetting.
        setContent {
            SiteWideOverrideView(
                themeStyles = customizeThemeStyles,
                themeSettings = themeSettings,
                onUpdateSetting = { style, settingKey, newValue ->
                    updateSetting(style, settingKey, newValue)
                },
                configureUglySweater = { configureUglySweater() }
            )
        }
    }

    /**
     * Changes one attribute, then saves the whole settings as JSON. Style name and key must match
     * exactly, including case. If either is missing nothing changes, but the unchanged settings
     * are still saved. Example: ("FontH1", "FontSize", "13.5") sets that attribute's value to the
     * string 13.5.
     */
    private fun updateSetting(styleName: String, valueKey: String, newValue: String) {
        val editStyle = themeSettings.styles.firstOrNull { it.name == styleName }
        editStyle?.attributes?.firstOrNull { it.key == valueKey }?.value = newValue
        val gson = GsonUtil.getGson()
        val editedThemeSettings = gson.toJson(themeSettings)
        val appAPI = ComponentAPIProvider.getComponentAPIProvider().get(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        // Skipped silently when no Application component API is registered; the edit then stays
        // only in memory.
        appAPI?.setSiteWideThemeOverrides(editedThemeSettings)
    }

    /**
     * Applies a fixed set of values to the card and font styles, saving after each call; names
     * with no match in themeSettings are skipped by updateSetting.
     */
    private fun configureUglySweater() {
        updateSetting("CardView", "BorderColor", "#872AD1")
        updateSetting("CardView", "BorderRadius", "50.0")
        updateSetting("CardView", "DropShadowColor", "#b0f272")
        updateSetting("CardView", "FillColor", "#72f2ee")

        updateSetting("InteractiveCardView", "BorderColor", "#ee9c1f")
        updateSetting("InteractiveCardView", "BorderRadius", "65.0")
        updateSetting("InteractiveCardView", "DropShadowColor", "#079331")
        updateSetting("InteractiveCardView", "FillColor", "#c8d3d6")

        updateSetting("FontDisplay", "FontColor", "#df18d9")
        updateSetting("FontDisplay", "FontSize", "9.0")
        updateSetting("FontDisplay", "FontWeight", "semibold")

        updateSetting("FontH1", "FontColor", "#21c1b5")
        updateSetting("FontH1", "FontSize", "13.5")
        updateSetting("FontH1", "FontWeight", "regular")

        updateSetting("FontH2", "FontColor", "#c99df2")
        updateSetting("FontH2", "FontSize", "30.0")
        updateSetting("FontH2", "FontWeight", "regular")

        updateSetting("FontH3", "FontColor", "#bb9404")
        updateSetting("FontH3", "FontSize", "12.0")
        updateSetting("FontH3", "FontWeight", "regular")

        updateSetting("FontH4", "FontColor", "#dcdf18")
        updateSetting("FontH4", "FontSize", "18.0")
        updateSetting("FontH4", "FontWeight", "semibold")

        updateSetting("FontBody", "FontColor", "#f70606")
        updateSetting("FontBody", "FontSize", "8.0")
        updateSetting("FontBody", "FontWeight", "regular")

        updateSetting("FontSubtle", "FontColor", "#fad7a0")
        updateSetting("FontSubtle", "FontSize", "6")
        updateSetting("FontSubtle", "FontWeight", "regular")

        updateSetting("FontLink", "FontColor", "#a2364a")
        updateSetting("FontLink", "FontSize", "38.0")
        updateSetting("FontLink", "FontWeight", "regular")

        // The text fields took their starting values when they were composed, so the screen is
        // finished and started again. The new instance reads the saved overrides in onCreate.
        finish()
        startActivity(
            Intent(
                this,
                SiteWideThemeOverrideActivity::class.java
            )
        )

    }

}

/**
 * Preview wiring with no-op callbacks.
 */
@Composable
private fun PreviewSiteWideOverrideView() {
    // Uses settings built from the styles' own values, so no stored overrides are read.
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
    // The whole screen scrolls vertically as one column, and the scroll state is remembered across
    // recompositions.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .verticalScroll(rememberScrollState())
    ) {
        // A classic CoreButton view hosted inside Compose; its click runs the configureUglySweater
        // callback.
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

        // A one-dp light gray divider goes before every section except the first, so the ten
        // default styles get nine dividers.
        themeStyles.forEachIndexed { i, style ->
            if (0 != i) {
                Spacer(
                    modifier = Modifier
                        .height(1.dp)
                        .background(Color.LightGray)
                        .fillMaxWidth()
                )
            }

            // Every section gets the same themeSettings and callback and finds its own entry by
            // style name.
            SiteWideStyleView(
                style = style,
                themeSettings = themeSettings,
                onUpdateSetting = onUpdateSetting
            )
        }
    }
}

/**
 * Renders one style's title and a text field per attribute name, prefilled from themeSettings. The
 * displayed value is looked up through getAttributeValue, which ignores case, while updateSetting
 * matches keys exactly.
 */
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
            ramp = FontRamp.H3
        )

        // The shown value comes from the first style in themeSettings whose name matches. A
        // missing style or attribute shows as an empty string rather than null.
        style.attributeNames.forEach { attributeName: String ->
            val value = themeSettings.styles
                .firstOrNull() { it.name == style.themeStyleName }
                ?.getAttributeValue(attributeName)
                .orEmpty()

            // Each text change is passed up at once with the style name and attribute name; in the
            // activity's wiring that saves the full settings JSON on every change.
            MyChartTextField(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                hint = attributeName,
                onTextChangedCallback = {
                    onUpdateSetting(style.themeStyleName, attributeName, it)
                }, startingValue = value
            )
        }
    }
}
