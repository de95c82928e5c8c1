package com.brivitra.patientengagement.core.utilities.serverdebug

/**
 * One debug header: its name and value.
 */
data class ServerDebugHeader(val name: String, val value: String)
