package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The card style of tappable cards, themed under "InteractiveCardView".
 */
class InteractiveCardStyle : CardStyle() {
    override val themeStyleName: String
        get() = "InteractiveCardView"
}
