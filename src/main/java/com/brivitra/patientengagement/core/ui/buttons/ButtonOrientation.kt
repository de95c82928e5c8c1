package com.brivitra.patientengagement.core.ui.buttons

/**
 * Placement of a [CoreButton]'s icon: beside the text or above it.
 */
enum class ButtonOrientation {
    HORIZONTAL,
    VERTICAL
}
