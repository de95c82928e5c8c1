package com.brivitra.patientengagement.core.general

import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity of the SDK's Compose screens.
 */
open class CoreActivity : AppCompatActivity()
