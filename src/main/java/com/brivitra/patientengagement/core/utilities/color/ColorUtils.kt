/*
 * Derives brand-based colors that meet the 4.5 contrast ratio. getAIPoweredColor reads a branded
 * color from the theme and rotates its hue with shiftHue. When a contrasting color is given,
 * getContrastCompliantColor then steps that color toward black or white with tintColor until the
 * contrast with that color reaches the ratio. hexToColor and toHexString convert between strings
 * and color ints.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme

class ColorUtils {
    companion object {
        const val WCAG_CONTRAST_RATIO = 4.5
        @JvmStatic
        fun getAIPoweredColor(context: Context, theme: IPETheme?, color: IPETheme.BrandedColor, contrastingColor: IPETheme.BrandedColor? = null): Int? {
            // A null theme yields null rather than a fallback color.
            theme ?: return null
            val backgroundColor = theme.getBrandedColor(context, color)
            val shiftedHue = backgroundColor.shiftHue(-30.0f)
            return if (contrastingColor != null) {
                val textColor = theme.getBrandedColor(context, contrastingColor)
                // Because forceDarken is true here, the result is always stepped toward black,
                // whatever the text color's luminance.
                getContrastCompliantColor(
                    context,
                    shiftedHue,
                    textColor,
                    forceDarken = true
                )
            } else {
                shiftedHue
            }
        }

        @JvmStatic
        fun hexToColor(color: String): Int? {
            if (color.isBlank()) {
                return null
            }
            // Color.parseColor throws on unrecognized formats, which becomes null here.
            return try {
                Color.parseColor(color)
            } catch (exception: Exception) {
                null
            }
        }


        /**
         * Alpha is dropped and the hex digits are lowercase, so 0x80FF0000 gives "#ff0000".
         */
        fun Int.toHexString(): String {
            val r = Color.red(this).coerceIn(0, 255)
            val g = Color.green(this).coerceIn(0, 255)
            val b = Color.blue(this).coerceIn(0, 255)

            val red = r.toString(16).padStart(2, '0')
            val green = g.toString(16).padStart(2, '0')
            val blue = b.toString(16).padStart(2, '0')

            return "#$red$green$blue"
        }

        fun Int.shiftHue(degrees: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(this, hsv)
            // Kotlin's % keeps the dividend's sign, so a hue of 10 shifted by -30 gives -20, which
            // the next line wraps to 340.
            hsv[0] = (hsv[0] + degrees) % 360f
            if (hsv[0] < 0f) hsv[0] += 360f

            return Color.HSVToColor(hsv)
        }

        fun getContrastCompliantColor(context: Context, color: Int, contrastingColor: Int, forceDarken: Boolean): Int {
            val targetColor: Int
            val saturationChange: Float
            val lightnessChange: Float
            // Darkens when the color is already darker than the contrasting color, or when
            // darkening is forced; otherwise lightens toward white.
            if (androidx.core.graphics.ColorUtils.calculateLuminance(color) <
                androidx.core.graphics.ColorUtils.calculateLuminance(contrastingColor) || forceDarken
            ) {
                targetColor = context.resources.getColor(R.color.wp_Black, null)
                saturationChange = 0.5f
                lightnessChange = -1f
            } else {
                targetColor = context.resources.getColor(R.color.wp_White, null)
                saturationChange = -0.5f
                lightnessChange = 1f
            }
            var currentColor = color
            // Step the color towards black or white until it meets the WCAG contrast ratio.
            while (androidx.core.graphics.ColorUtils.calculateContrast(currentColor, contrastingColor) < WCAG_CONTRAST_RATIO &&
                currentColor != targetColor
            ) {
                val nextColor = currentColor.tintColor(saturationChange, lightnessChange)
                // Stops once a step no longer changes the color, so the loop ends even if the
                // ratio is never reached.
                if (nextColor == currentColor) break
                currentColor = nextColor
            }

            return currentColor
        }

        fun Int.tintColor(saturationPercentChange: Float, lightnessPercentChange: Float): Int {
            val hsl = floatArrayOf(0f, 0f, 0f)
            androidx.core.graphics.ColorUtils.colorToHSL(this, hsl)
            // Changes are percentages of the current value: lightness 0.5 with -1 becomes 0.495,
            // so each step shrinks.
            hsl[1] = (hsl[1] + (saturationPercentChange * hsl[1] / 100)).coerceIn(0f, 1f)
            hsl[2] = (hsl[2] + (lightnessPercentChange * hsl[2] / 100)).coerceIn(0f, 1f)
            // HSLToColor returns an opaque color, so the original alpha is put back.
            return androidx.core.graphics.ColorUtils.setAlphaComponent(
                androidx.core.graphics.ColorUtils.HSLToColor(hsl),
                Color.alpha(this)
            )
        }
    }
}
