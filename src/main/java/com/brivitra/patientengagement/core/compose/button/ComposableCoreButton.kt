package com.brivitra.patientengagement.core.compose.button

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Core Button Composable
 *
 * This provides an easy way to integrate the [CoreButton] view into a Composable.
 *
 * @param onClick The callback to be runs when the button is clicked.
 * @param modifier The modifier to be applied to the layout.
 * @param type The type of button to render.
 * @param enabled Whether to render the button as enabled.
 * @param text The text string to use for the button.
 * @param textColor The color override for the text of the button.
 * @param priority The priority to set on the button.
 * @param tone The tone to set on the button.
 * @param themeOverride The theme override to set on the button.
 */
@Composable
fun CoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    text: String,
    textColor: Color? = null,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    themeOverride: IPETheme? = null
) {
    // factory builds the view once, while update reapplies every parameter on recomposition, so a
    // new parameter must also be set in update to take effect after creation.
    AndroidView(
        factory = { context ->
            CoreButton(context).apply {
                setType(type)
                // The view takes a disabled flag, so enabled is inverted.
                setDisabled(!enabled)
                setText(text)
                // A null textColor yields a null override instead of an ARGB int.
                setTextColorOverride(textColor?.toArgb())
                setPriority(priority)
                setTone(tone)
                setThemeOverride(themeOverride)
                // This listener captures the first onClick; update replaces it so the latest
                // callback runs.
                setOnClickListener { onClick() }
            }
        },
        update = {
            it.setType(type)
            it.setDisabled(!enabled)
            it.setText(text)
            it.setTextColorOverride(textColor?.toArgb())
            it.setPriority(priority)
            it.setTone(tone)
            it.setThemeOverride(themeOverride)
            it.setOnClickListener { onClick() }
        },
        modifier = modifier.semantics {
            // Exposes the wrapped view to accessibility services as a button.
            role = Role.Button
        }
    )
}
