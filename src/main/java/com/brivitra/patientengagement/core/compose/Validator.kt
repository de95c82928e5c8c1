package com.brivitra.patientengagement.core.compose

/**
 * The validators a [MyChartTextField] can use; None accepts everything.
 */
enum class Validator(val validator: ITextFieldValidator?) {
    None(null),
    Passcode(PasscodeValidator())
}
