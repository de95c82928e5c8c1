package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.brivitra.patientengagement.core.compat.getColorCompat

/**
 * Color helpers. Everything except the two resource getters delegates to ColorUtilLegacy.
 * getColorOrNull turns any failure, such as an unknown id, into null, while getColorOrBlack falls
 * back to black only for a null context and lets lookup exceptions propagate.
 */
object ColorUtil {
    /**
     * Creates an ARGB color from a string in RGBA format.
     * @param rgbaString The RGBA color string.
     * @return The ARGB color.
     */
    @JvmStatic
    fun parseRGBAString(rgbaString: String?): Int? {
        // Input and output differ in channel order: alpha is last in the string but in the top
        // byte of the returned Int. The result is nullable, so callers must handle a string that
        // yields no color.
        return ColorUtilLegacy.parseRGBAString(rgbaString)
    }

    /**
     * Creates an ARGB color int from individual alpha, red, green and blue bytes.
     */
    @JvmStatic
    fun argb(alpha: Int, red: Int, green: Int, blue: Int): Int {
        return ColorUtilLegacy.argb(alpha, red, green, blue)
    }

    /**
     * Determines the contrasting text color (black or white) that should be used with the given background
     * color.
     * @param context A context used to retrieve black or white resource colors
     * @param color The background color to use
     * @return The contrasting text color
     */
    @JvmStatic
    fun getContrastingTextColor(context: Context, color: Int): Int {
        // Returns a color value, not a resource id. The context is only used to resolve the black
        // and white resources.
        return ColorUtilLegacy.getContrastingTextColor(context, color)
    }

    /**
     * Determines if the given background color requires the use of dark color text for accessibility.
     * @param context A context used for retrieving the color.
     * @param color The background color to examine.
     * @return true if black text contrasts more with the background than white, and false otherwise.
     */
    @JvmStatic
    fun isContrastingTextColorDark(context: Context, color: Int): Boolean {
        return ColorUtilLegacy.isContrastingTextColorDark(context, color)
    }

    /**
     * Creates a tinted ARGB color from [color] using the given [saturation] and [brightness].
     * @param color The initial ARGB color to tint.
     * @return The new tinted ARGB color.
     */
    @JvmStatic
    fun getTintedColor(color: Int, saturation: Float, brightness: Float): Int {
        return ColorUtilLegacy.getTintedColor(color, saturation, brightness)
    }

    /**
     * Increases the saturation of color by factor.
     *
     * @param color Any ARGB compatible color.
     * @param factor the number to change the saturation by.
     */
    @JvmStatic
    fun saturate(color: Int, factor: Float): Int {
        return ColorUtilLegacy.saturate(color, factor)
    }


    /**
     * Returns a lighter color based on factor.
     *
     * @param color Any ARGB compatible color.
     * @param factor the factor used to change the brightness.
     */
    @JvmStatic
    fun lighten(color: Int, factor: Float): Int {
        return ColorUtilLegacy.lighten(color, factor)
    }

    /**
     * Method used to apply transparency to a color by blending it with what's behind it
     *
     * @param overlayColor is the original color
     * @param backgroundColor is the color behind it
     * @param percentage is the transparency percentage
     */
    @JvmStatic
    fun applyTransparency(overlayColor: Int, backgroundColor: Int, percentage: Float): Int =
        ColorUtilLegacy.applyTransparency(overlayColor, backgroundColor, percentage)

    /**
     * Retrieves the color with the specified [id] from the resources accessible by [context], or null if [context]
     * is null or retrieving the color with ID [id] fails.
     */
    @JvmStatic
    fun getColorOrNull(
        context: Context?,
        @ColorRes id: Int
    ): Int? = runCatching { context?.resources?.getColorCompat(id) }.getOrNull()

    /**
     * Retrieves the color with the specified [id] from the resources accessible by [context], or black if [context]
     * is null.
     */
    @JvmStatic
    @ColorInt
    fun getColorOrBlack(
        context: Context?,
        @ColorRes id: Int
    ): Int = context?.getColor(id) ?: Color.BLACK
}
