/*
 * Converts between ARGB ints and HUSL through linear RGB, XYZ, LUV and LCh. rgbToLch and
 * lchToColor do the space math, and the public methods map saturation to chroma as a percentage of
 * a maximum. That maximum comes from the six gamut lines in getBounds. HUSL takes the gamut edge
 * along the hue, and HUSLp takes the largest chroma that fits every hue. No state is kept.
 */
package com.brivitra.patientengagement.core.utilities.color;

import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * Converts colours between sRGB and HUSL (HSLuv), and from HUSLp (HPLuv), through CIE LUV/LCh.
 */
public final class ColorConverter {
    /**
     * Maps XYZ to linear RGB in lchToColor and gives getBounds one row per channel; M_INV is the
     * reverse, used in rgbToLch.
     */
    private static final double[][] M = {
            {3.240969941904521, -1.537383177570093, -0.498610760293},
            {-0.96924363628087, 1.87596750150772, 0.041555057407175},
            {0.055630079696993, -0.20397695888897, 1.056971514242878}};
    private static final double[][] M_INV = {
            {0.41239079926595, 0.35758433938387, 0.18048078840183},
            {0.21263900587151, 0.71516867876775, 0.072192315360733},
            {0.019330818715591, 0.11919477979462, 0.95053215224966}};
    private static final double REF_U = 0.19783000664283;
    private static final double REF_V = 0.46831999493879;
    /**
     * KAPPA and EPSILON split lightness into a linear part near black and a cube-root part; KAPPA
     * × EPSILON ≈ 8 is the split lchToColor tests as l <= 8.
     */
    private static final double KAPPA = 903.2962962;
    private static final double EPSILON = 0.0088564516;

    private ColorConverter() {
    }

    public static HuslColor convertColorToHUSLColor(@ColorInt int color) {
        double[] lch = rgbToLch(color);
        double l = lch[0];
        // At the near-black and near-white ends the chroma limit tends to zero, so saturation is
        // set to 0 and lightness snapped to 0 or 100 instead of dividing by it.
        double s = (l > 99.9999999 || l < 0.00000001) ? 0 : lch[1] / maxChromaForLH(l, lch[2]) * 100;
        return new HuslColor(lch[2], s, l > 99.9999999 ? 100 : (l < 0.00000001 ? 0 : l));
    }

    @ColorInt
    public static int convertHUSLColorToColor(HuslColor husl) {
        double l = husl.getLightness();
        return lchToColor(l, maxChromaForLH(l, husl.getHue()) / 100 * husl.getSaturation(), husl.getHue());
    }

    @ColorInt
    public static int convertHUSLpColorToColor(HuslColor huslp) {
        double l = huslp.getLightness();
        // The hue-independent limit keeps saturation 100 inside the gamut for any hue, so these
        // colours are less vivid than HUSL ones.
        return lchToColor(l, maxSafeChromaForL(l) / 100 * huslp.getSaturation(), huslp.getHue());
    }

    /** The six lines (slope, intercept) bounding the sRGB gamut in the chroma plane at lightness l. */
    private static double[][] getBounds(double l) {
        double sub1 = Math.pow(l + 16, 3) / 1560896;
        double sub2 = sub1 > EPSILON ? sub1 : l / KAPPA;
        double[][] bounds = new double[6][];
        for (int c = 0; c < 3; c++) {
            double m1 = M[c][0], m2 = M[c][1], m3 = M[c][2];
            // For channel c, t = 0 and t = 1 give the lines where that channel reaches 0 and 1.
            for (int t = 0; t < 2; t++) {
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * l * sub2 - 769860 * t * l;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;
                bounds[c * 2 + t] = new double[]{top1 / bottom, top2 / bottom};
            }
        }
        return bounds;
    }

    private static double maxChromaForLH(double l, double h) {
        double hrad = Math.toRadians(h);
        double min = Double.MAX_VALUE;
        for (double[] line : getBounds(l)) {
            // Distance along the hue ray to the line y = slope·x + intercept; a negative length
            // means the ray never meets it, so it is skipped.
            double length = line[1] / (Math.sin(hrad) - line[0] * Math.cos(hrad));
            if (length >= 0) {
                min = Math.min(min, length);
            }
        }
        return min;
    }

    private static double maxSafeChromaForL(double l) {
        double min = Double.MAX_VALUE;
        for (double[] line : getBounds(l)) {
            // Perpendicular distance from the origin to each line; the smallest is the largest
            // circle of chroma inside the gamut.
            min = Math.min(min, Math.abs(line[1]) / Math.sqrt(line[0] * line[0] + 1));
        }
        return min;
    }

    private static double[] rgbToLch(int color) {
        double[] rgb = {toLinear(Color.red(color) / 255.0), toLinear(Color.green(color) / 255.0),
                toLinear(Color.blue(color) / 255.0)};
        double x = dot(M_INV[0], rgb), y = dot(M_INV[1], rgb), z = dot(M_INV[2], rgb);
        double l = y <= EPSILON ? y * KAPPA : 116 * Math.cbrt(y) - 16;
        // Black gives x, y and z of 0, so the divider below would be 0; the early return avoids a
        // NaN.
        if (l == 0) {
            return new double[]{0, 0, 0};
        }
        double divider = x + 15 * y + 3 * z;
        double u = 13 * l * (4 * x / divider - REF_U);
        double v = 13 * l * (9 * y / divider - REF_V);
        double c = Math.sqrt(u * u + v * v);
        // Near-grey colours get hue 0, and atan2's -180..180 range is moved to 0..360.
        double h = c < 0.00000001 ? 0 : Math.toDegrees(Math.atan2(v, u));
        return new double[]{l, c, h < 0 ? h + 360 : h};
    }

    private static int lchToColor(double l, double c, double h) {
        if (l > 99.9999999) {
            return Color.rgb(255, 255, 255);
        }
        if (l < 0.00000001) {
            return Color.rgb(0, 0, 0);
        }
        double hrad = Math.toRadians(h);
        double varU = Math.cos(hrad) * c / (13 * l) + REF_U;
        double varV = Math.sin(hrad) * c / (13 * l) + REF_V;
        double y = l <= 8 ? l / KAPPA : Math.pow((l + 16) / 116, 3);
        double x = -(9 * y * varU) / ((varU - 4) * varV - varU * varV);
        double z = (9 * y - 15 * varV * y - varV * x) / (3 * varV);
        double[] xyz = {x, y, z};
        return Color.rgb(toChannel(dot(M[0], xyz)), toChannel(dot(M[1], xyz)), toChannel(dot(M[2], xyz)));
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double toLinear(double c) {
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    private static int toChannel(double linear) {
        double c = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        // Out-of-gamut chroma can give values outside 0..1, so the result is clamped to 0..255,
        // e.g. linear 0.5 gives 0.735 and then 188.
        return (int) Math.max(0, Math.min(255, Math.round(c * 255)));
    }
}
