package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider

/**
 * A [AppCompatTextView] drawn in the text style of its [FontRamp].
 */
open class MyChartTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    companion object {
        /**
         * The site-wide override's style for the ramp when the override is on, else the ramp's
         * default style (whose color follows the organization theme).
         */
        fun getTextStyle(fontRamp: FontRamp): ITextStyle {
            if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings) {
                StyleProvider.getAllTextStyles(SiteWideThemeOverrideActivity.overrideThemeSettings, null)
                    .firstOrNull { it.fontRamp() == fontRamp }?.let { return it }
            }
            return fontRamp.getDefaultStyle(null)
        }
    }

    var fontRamp: FontRamp = FontRamp.Body
        set(value) {
            field = value
            applyTextStyle()
        }

    init {
        applyTextStyle()
    }

    private fun applyTextStyle() {
        val style = getTextStyle(fontRamp)
        setTextColor(style.fontColor(false))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize())
        typeface = style.fontWeight().typeface
    }
}
