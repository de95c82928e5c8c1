/*
 * Builds a password-style text field by wrapping MyChartTextField in a Box and overlaying a
 * tappable eye icon at its trailing edge. Two remembered states, a hidden flag and the
 * transformation method handed to the field, change together in the icon's click handler. The
 * icon's drawable and content description both follow the flag. A preview renders four variants.
 */
package com.brivitra.patientengagement.core.compose

import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R

/**
 * Like [MyChartTextField], but with an extra button that toggles whether the text is visible.
 */
@Composable
fun MyChartSecureTextField(
    labelResId: Int? = null,
    hint: String? = null,
    onTextChangedCallback: ((String) -> Unit),
    startingValue: String,
    maxLength: Int? = null,
    validator: Validator? = Validator.None,
    onDone: (() -> Unit)? = null
){
    val context = LocalContext.current
    // Starts true so the text starts hidden, and remember keeps the flag across recompositions
    // instead of resetting it each time.
    val isPasswordHidden = remember { mutableStateOf(true) }
    // Starts as a PasswordTransformationMethod to match the hidden flag. The click handler must
    // update this and the flag together, or the icon would disagree with how the field is
    // transformed.
    val transformationMethod: MutableState<TransformationMethod?> = remember { mutableStateOf(PasswordTransformationMethod()) }

    // TopStart stacks the field and the icon, and the icon overrides its own alignment to
    // CenterEnd so it sits over the field's trailing edge.
    Box(contentAlignment = Alignment.TopStart) {
        // A null validator is replaced with Validator.None, and onDone becomes the editor action.
        MyChartTextField(
            Modifier.fillMaxWidth(),
            labelResId,
            hint,
            onTextChangedCallback,
            startingValue,
            true,
            transformationMethod.value,
            validator = validator ?: Validator.None,
            onEditorAction = onDone
        )
        // The icon is 44dp wide and made square by aspectRatio, so the 8dp padding leaves a 28dp
        // drawn area. Each tap flips the flag, then sets the method to a fresh
        // PasswordTransformationMethod or to null.
        Image(
            painter = painterResource(
                if (isPasswordHidden.value) R.drawable.wp_eye_crossed_out
                else R.drawable.wp_eye
            ),
            contentDescription =
                context.getString(
                    if (isPasswordHidden.value) R.string.wp_secure_text_field_show_text_entry
                    else R.string.wp_secure_text_field_hide_text_entry
                ),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(44.dp)
                .aspectRatio(1f, true)
                .padding(8.dp)
                .clickable(onClick = {
                    isPasswordHidden.value = !isPasswordHidden.value
                        transformationMethod.value = if (isPasswordHidden.value) PasswordTransformationMethod() else null
                }),
            colorFilter = ColorFilter.tint(Color(context.getColor(R.color.wp_Grey)))
        )
    }
}

@Preview
@Composable
private fun PreviewMyChartSecureTextField(){
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ){
        // The first two previews differ only by starting value. The third has an empty hint, and
        // the fourth leaves the hint at its null default.
        MyChartSecureTextField(startingValue = "", onTextChangedCallback = {}, hint = "Hint")
        MyChartSecureTextField(startingValue = "Value", onTextChangedCallback = {}, hint = "Hint")
        MyChartSecureTextField(startingValue = "", onTextChangedCallback = {}, hint = "")
        MyChartSecureTextField(startingValue = "Value", onTextChangedCallback = {})
    }
}
