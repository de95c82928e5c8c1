package com.brivitra.patientengagement.core.compose

/**
 * Decides whether a text field may hold a new value.
 */
interface ITextFieldValidator {
    fun validateText(newValue: String): Boolean
}
