package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The card style of plain cards: the base card defaults under "CardView".
 */
class RegularCardStyle : CardStyle()
