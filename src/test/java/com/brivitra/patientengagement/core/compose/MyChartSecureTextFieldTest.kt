/*
 * Drives MyChartSecureTextField with the Passcode validator inside a Compose test activity and
 * inspects the platform EditText it renders. The helper walks the view tree to find that EditText.
 * The test then types through setText on the UI thread and checks the callback value, the masking
 * transformation, the refusal of over-long or non-digit input, and unmasking after the show-text
 * button is clicked.
 */
package com.brivitra.patientengagement.core.compose

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyChartSecureTextFieldTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Searches depth-first and returns the first EditText found; it returns null when the subtree
     * has none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun passcodeDigitsShowMaskedUntilTheEyeAndAFifthDigitOrALetterIsRefused() {
        var typed = ""
        compose.setContent {
            MyChartSecureTextField(hint = "Passcode", onTextChangedCallback = { typed = it }, startingValue = "", validator = Validator.Passcode)
        }
        val field = compose.runOnIdle { findEditText(compose.activity.window.decorView)!! }
        compose.runOnIdle {
            field.setText("1234")
            assertEquals("1234", typed)
            assertTrue(field.transformationMethod is PasswordTransformationMethod)
            // After each refused value the field still holds the last accepted text, "1234". For
            // "12a" this shows the whole input is refused rather than filtered down to "12".
            field.setText("12345")
            assertEquals("1234", field.text.toString())
            field.setText("12a")
            assertEquals("1234", field.text.toString())
        }
        // The eye button is found by its content description, so renaming that description breaks
        // this lookup.
        compose.onNodeWithContentDescription("Show text entry").performClick()
        compose.runOnIdle { assertNull(field.transformationMethod) }
    }
}
