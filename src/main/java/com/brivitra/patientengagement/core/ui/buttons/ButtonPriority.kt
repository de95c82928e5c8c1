package com.brivitra.patientengagement.core.ui.buttons

/**
 * Emphasis of a [CoreButton]: filled, outlined, or text only.
 */
enum class ButtonPriority {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
