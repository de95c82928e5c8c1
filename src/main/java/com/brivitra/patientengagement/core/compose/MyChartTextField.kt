/*
 * Wraps a view-based MyChartEditTextView in Compose through AndroidView, giving Compose screens a
 * text field with a hint, input validation and a Done-key action. The factory builds and
 * configures the view once, and later recompositions run only the update lambda. So only
 * transformationMethod is reapplied after creation, and the other parameters take effect when the
 * view is first built. Typed text passes through a TextWatcher: rejected edits are reverted to the
 * last accepted text, and accepted ones are recorded and passed to onTextChangedCallback.
 */
package com.brivitra.patientengagement.core.compose

import android.text.Editable
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.ui.MyChartEditTextView

@Composable
fun MyChartTextField(modifier: Modifier = Modifier,
                          @StringRes hintRes: Int? = null,
                          hint: String? = null,
                          onTextChangedCallback: (s: String) -> Unit,
                          startingValue: String,
                          singleLine: Boolean? = null,
                          transformationMethod: TransformationMethod? = null,
                          inputType: Int? = null,
                          validator: Validator = Validator.None,
                          onEditorAction: (() -> Unit)? = null
) {
    // Keyed on transformationMethod, so a new update lambda is made only when that value changes.
    // AndroidView runs update after the factory and again on recomposition, and this lambda keeps
    // the cursor in place when the method is swapped.
    val update = remember(transformationMethod) {
        { view: MyChartEditTextView ->
            // Save a copy of the start index
            val startSel = view.editText.selectionStart

            // Perform the change
            view.editText.transformationMethod = transformationMethod

            // If the index changed, set the selection to what it was originally
            if (view.editText.selectionStart != startSel) {
                view.editText.setSelection(startSel)
            }
        }
    }

    AndroidView(modifier = modifier,
                factory = { context ->
                    val view = MyChartEditTextView(context).also {
                        // hintRes takes priority over hint. With neither given, an empty hint is
                        // set.
                        if (hintRes != null) {
                            it.setHint(hintRes)
                        } else if (hint != null) {
                            it.setHint(hint)
                        } else {
                            it.setHint("")
                        }
                        // The starting text is set before the watcher is attached, so it is
                        // neither validated nor reported to onTextChangedCallback.
                        it.editText.setText(startingValue)
                        if (singleLine != null) {
                            it.editText.isSingleLine = singleLine
                        }
                        val editText = it.editText
                        // Holds the last text that passed validation. The watcher captures it and
                        // uses it to undo rejected edits.
                        var lastText = startingValue
                        it.editText.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                            override fun afterTextChanged(editable: Editable?) {
                                // Reject the edit and restore the last accepted text if it fails validation
                                if (validator.validator?.validateText(editable.toString()) == false) {
                                    // setText below changes the text again, so this watcher runs
                                    // once more, this time on lastText.
                                    val selection = editText.selectionStart
                                    editText.setText(lastText)
                                    // Clamps the cursor to the restored text. For example, with
                                    // lastText "12" and a rejected "12a" whose cursor is at 3, the
                                    // cursor is set to 2.
                                    if (selection > lastText.length) {
                                        editText.setSelection(lastText.length)
                                    } else {
                                        editText.setSelection(selection)
                                    }
                                } else {
                                    // When validator.validator is null the comparison above is not
                                    // false, so the edit is accepted here.
                                    lastText = editable.toString()
                                    onTextChangedCallback(editable.toString())
                                }
                            }
                        })
                        // If a custom input type is specified, apply that to the edit text
                        inputType?.let { type ->
                            it.editText.inputType = type
                        }
                        // Only IME_ACTION_DONE is consumed. Other actions return false and keep
                        // their default handling.
                        onEditorAction?.let { action ->
                            it.editText.setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    action()
                                    true
                                } else false
                            }
                        }
                        // Applied at creation. The update lambda applies it again after the
                        // factory and whenever it changes.
                        it.editText.transformationMethod = transformationMethod
                    }
                    view
                },
                update = update
                )
}

@Composable
@Preview
private fun PreviewMyChartTextField() {
    // Covers a hint with empty text, a hint with a value, an explicit empty hint, and no hint at
    // all, which falls back to setHint("").
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        MyChartTextField(modifier = Modifier.fillMaxWidth(), onTextChangedCallback = {}, startingValue = "", hint = "Hint")
        MyChartTextField(modifier = Modifier.fillMaxWidth(), onTextChangedCallback = {}, startingValue = "Value", hint = "Hint")
        MyChartTextField(modifier = Modifier.fillMaxWidth(), onTextChangedCallback = {}, startingValue = "", hint = "")
        MyChartTextField(modifier = Modifier.fillMaxWidth(), onTextChangedCallback = {}, startingValue = "Value")
    }
}
