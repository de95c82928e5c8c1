/*
 * Supplies the colours for a Compose radio button: disabled buttons get one fixed colour, and
 * enabled buttons switch between the selected and unselected colours.
 */
package epic.mychart.android.library.accountsettings.accountsettings.defaultperson

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

class DefaultRadioButtonColors(
    private val enabledSelectedColor: Color,
    private val disabledSelectedColor: Color,
    private val unselectedColor: Color
) : RadioButtonColors {

    @Composable
    override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        // A disabled button always gets disabledSelectedColor, whether or not it is selected.
        val targetValue = when {
            !enabled -> disabledSelectedColor
            !selected -> unselectedColor
            else -> enabledSelectedColor
        }

        // Enabled buttons fade to the new colour over a 200 ms tween. Disabled buttons jump
        // straight to their colour, with no animation.
        val colorState = if (enabled) {
            animateColorAsState(targetValue = targetValue, animationSpec = tween(durationMillis = 200))
        } else {
            rememberUpdatedState(newValue = targetValue)
        }
        return colorState
    }
}
