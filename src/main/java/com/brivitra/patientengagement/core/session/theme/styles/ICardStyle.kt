package com.brivitra.patientengagement.core.session.theme.styles

/**
 * A card style: corner radius and elevation in dp, shadow, fill and border colors.
 */
interface ICardStyle : IBaseStyle {
    fun cornerRadius(): Float
    fun elevation(): Float
    fun dropShadow(): Int?
    fun fillColor(): Int
    fun borderColor(): Int?
}
