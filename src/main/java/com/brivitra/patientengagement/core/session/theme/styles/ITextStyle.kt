package com.brivitra.patientengagement.core.session.theme.styles

/**
 * A text style: size in sp, weight, color and the ramp it belongs to.
 */
interface ITextStyle : IBaseStyle {
    fun fontSize(): Float
    fun fontWeight(): FontWeight
    fun fontColor(forceUseStyleColor: Boolean): Int
    fun fontRamp(): FontRamp
}
