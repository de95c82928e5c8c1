package com.brivitra.patientengagement.core.utilities

/** Non-null when the condition fails, for `guard(condition)?.let { return }`. */
fun guard(condition: Boolean): Unit? = if (condition) null else Unit
