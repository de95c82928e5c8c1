package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.MutableState
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Describes the text and action used when creating a button in the Captured workflow scaffold.
 *
 * @property text The text that will be on the button.
 * @property action Defines what happens when the button is clicked.
 * @property buttonType optional property, defines the type of button which will be used, see CoreButton.
 * @property buttonPriority optional property, defines the priority of the button, and will thus be placed with
 *  styling accordingly.
 * @property buttonTone The type of button: positive for positive reinforcement, negative for something
 * that should not be done, or neutral in any other case.
 * @property buttonDisabled Boolean state indicating if button should be disabled. May be null.
 */
data class ButtonDetail(
    val text: String,
    val action: () -> Unit,
    val buttonType: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    val buttonPriority: ButtonPriority = ButtonPriority.PRIMARY,
    val buttonTone: ButtonTone = ButtonTone.POSITIVE,
    val buttonDisabled: MutableState<Boolean>?
)
