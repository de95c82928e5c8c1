package com.brivitra.patientengagement.core.utilities.color;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.R;

/**
 * The colour rules behind ColorUtil.
 */
final class ColorUtilLegacy {

    private ColorUtilLegacy() {
    }

    /**
     * Parses "#RRGGBBAA", "#RRGGBB" (opaque) or "rgba(r, g, b, a)" with a from 0 to 1.
     * @return The ARGB color, or null when the string is not such a color.
     */
    @Nullable
    static Integer parseRGBAString(@Nullable String rgbaString) {
        if (rgbaString == null) {
            return null;
        }
        String value = rgbaString.trim();
        try {
            if (value.toLowerCase().startsWith("rgba(") && value.endsWith(")")) {
                String[] parts = value.substring(5, value.length() - 1).split(",");
                if (parts.length != 4) {
                    return null;
                }
                int alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255);
                return argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            if (value.length() != 6 && value.length() != 8) {
                return null;
            }
            int red = Integer.parseInt(value.substring(0, 2), 16);
            int green = Integer.parseInt(value.substring(2, 4), 16);
            int blue = Integer.parseInt(value.substring(4, 6), 16);
            int alpha = value.length() == 8 ? Integer.parseInt(value.substring(6, 8), 16) : 255;
            return argb(alpha, red, green, blue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @ColorInt
    static int argb(int alpha, int red, int green, int blue) {
        return (clamp(alpha) << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    @ColorInt
    static int getContrastingTextColor(@NonNull Context context, @ColorInt int color) {
        return context.getColor(isContrastingTextColorDark(context, color) ? R.color.wp_Black : R.color.wp_White);
    }

    static boolean isContrastingTextColorDark(@NonNull Context context, @ColorInt int color) {
        // Contrast is measured against the opaque colour; a translucent one is taken as drawn on white.
        int background = ColorUtils.compositeColors(color, Color.WHITE);
        double blackContrast = ColorUtils.calculateContrast(context.getColor(R.color.wp_Black), background);
        double whiteContrast = ColorUtils.calculateContrast(context.getColor(R.color.wp_White), background);
        return blackContrast > whiteContrast;
    }

    /**
     * Keeps the hue and alpha of color and replaces its HSV saturation and value (brightness), each 0 to 1.
     */
    @ColorInt
    static int getTintedColor(@ColorInt int color, float saturation, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = clamp(saturation);
        hsv[2] = clamp(brightness);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Multiplies the HSV saturation of color by factor, up to full saturation.
     */
    @ColorInt
    static int saturate(@ColorInt int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = clamp(hsv[1] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Multiplies the HSV value (brightness) of color by factor, up to full brightness.
     */
    @ColorInt
    static int lighten(@ColorInt int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = clamp(hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour seen when overlayColor, made percentage percent (0 to 100) transparent, lies over backgroundColor.
     */
    @ColorInt
    static int applyTransparency(@ColorInt int overlayColor, @ColorInt int backgroundColor, float percentage) {
        float transparency = clamp(percentage / 100f);
        return ColorUtils.blendARGB(overlayColor, backgroundColor, transparency);
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private static float clamp(float fraction) {
        return Math.max(0f, Math.min(1f, fraction));
    }
}
