package com.brivitra.patientengagement.core.ui.buttons

/**
 * Which branded color a [CoreButton] takes; CUSTOM uses the tone color override.
 */
enum class ButtonTone {
    POSITIVE,
    NEUTRAL,
    NEGATIVE,
    CUSTOM
}
