/*
 * Top-level extension wrappers that hand Int-to-hex and hex-to-color conversion to ColorUtils.
 */
@file:JvmName("TextStyleKt")

package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.utilities.color.ColorUtils

internal fun Int.toHexString(): String = with(ColorUtils) { this@toHexString.toHexString() }

internal fun String.hexToColor(): Int? = ColorUtils.hexToColor(this)
