/*
 * Accepts a field value only when it has at most four characters and each is a digit 0–9. The
 * empty string passes.
 */
package com.brivitra.patientengagement.core.compose

class PasscodeValidator : ITextFieldValidator {
    override fun validateText(newValue: String): Boolean {
        return isValidPasscode(newValue)
    }

    private fun isValidPasscode(value: String): Boolean {
        if (value.length > 4) {
            return false
        } else {
            for (char in value) {
                if (!"0123456789".contains(char)) {
                    return false
                }
            }
        }
        return true
    }
}
