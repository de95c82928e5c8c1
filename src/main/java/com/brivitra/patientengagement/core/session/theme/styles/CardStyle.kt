/*
 * Holds a card's corner radius, fill, border and drop-shadow colors, and serves them through the
 * ICardStyle getters and as strings keyed by the four names in attributeNames. applyThemeStyle
 * layers a ThemeStyle over the defaults set here, one attribute at a time.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import java.io.Serializable

/**
 * A common base implementation of [ICardStyle] for card styles.
 */
open class CardStyle : ICardStyle, Serializable {

    internal var borderRadius: Float = 8.0f
    internal var fillColor : Int = "#ffffff".hexToColor() ?: Color.WHITE
    internal var borderColor : Int? = null
    /**
     * A non-null shadow color is what gives the card elevation; see elevation().
     */
    internal var dropShadowColor : Int? = "#000000".hexToColor() ?: Color.BLACK

    override val themeStyleName: String
        get() = "CardView"
    override val attributeNames: List<String>
        get() = listOf(
            "BorderRadius",
            "FillColor",
            "BorderColor",
            "DropShadowColor"
        )

    open override fun getAttributeValue(key: String): String {
        // Null colors and unknown keys both yield an empty string, so a caller can't tell them
        // apart.
        return when (key) {
            "BorderRadius" -> borderRadius.toString()
            "FillColor" -> fillColor.toHexString()
            "BorderColor" -> borderColor?.toHexString() ?: ""
            "DropShadowColor" -> dropShadowColor?.toHexString() ?: ""
            else -> ""
        }
    }

    override fun cornerRadius(): Float {
        return borderRadius
    }

    override fun elevation(): Float {
        // With the default black shadow this returns 2f; only a null dropShadowColor gives a flat
        // card.
        return if (dropShadowColor == null) 0f else 2f
    }

    override fun dropShadow(): Int? {
        return dropShadowColor
    }

    override fun fillColor(): Int {
        return fillColor
    }

    override fun borderColor(): Int? {
        return borderColor
    }

    /**
     * A missing attribute or a value that fails to parse leaves the field as it is, so a theme
     * can't reset borderColor or dropShadowColor back to null.
     */
    fun applyThemeStyle(style: ThemeStyle?) {
        if (style == null) return

        style.getAttributeValue("BorderRadius")?.let {
            borderRadius = it.toFloatOrNull() ?: borderRadius
        }

        style.getAttributeValue("FillColor")?.let {
            fillColor = it.hexToColor() ?: fillColor
        }

        style.getAttributeValue("BorderColor")?.let {
            borderColor = it.hexToColor() ?: borderColor
        }

        style.getAttributeValue("DropShadowColor")?.let {
            dropShadowColor = it.hexToColor() ?: dropShadowColor
        }
    }
}
