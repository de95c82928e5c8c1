package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Typeface
import java.util.Objects
import androidx.compose.ui.text.font.FontWeight as ComposeFontWeight

/**
 * Represents the different font weights supported by the application.
 */
enum class FontWeight(val value : String, val typeface: Typeface) {
    /**
     * The platform typefaces are declared as Java statics. requireNonNull makes a null fail at
     * enum initialization with a clear message, not later where it is drawn.
     */
    Regular("regular", Objects.requireNonNull(Typeface.DEFAULT, "DEFAULT must not be null")),
    SemiBold("semibold", Objects.requireNonNull(Typeface.DEFAULT_BOLD, "DEFAULT_BOLD must not be null"));

    /**
     * Converts this [FontWeight] to its corresponding Jetpack Compose [ComposeFontWeight].
     *
     * @return The [ComposeFontWeight] equivalent of this font weight.
     */
    fun toCompose(): ComposeFontWeight = when (this) {
        // Regular maps to Compose Normal (weight 400), not to a Compose weight named Regular.
        Regular  -> ComposeFontWeight.Normal
        SemiBold -> ComposeFontWeight.SemiBold
    }
}
