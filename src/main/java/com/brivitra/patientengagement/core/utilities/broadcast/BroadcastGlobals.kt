package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.Intent
import android.content.IntentFilter

/** Creates an [IntentFilter] that matches the single given action. */
fun intentFilterOf(action: String): IntentFilter = IntentFilter(action)

/** Creates an [IntentFilter] that matches each of the given actions. */
fun intentFilterOf(actions: List<String>): IntentFilter =
    IntentFilter().apply { actions.forEach { addAction(it) } }

/** The intent's action, or an empty string when it has none. */
fun Intent.unwrapAction(): String = action ?: ""
