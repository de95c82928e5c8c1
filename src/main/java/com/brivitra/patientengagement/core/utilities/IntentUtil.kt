package com.brivitra.patientengagement.core.utilities

import android.content.Intent
import android.os.Bundle

object IntentUtil {
    /** Same action, data, type, class and categories, and the same extras. */
    @JvmStatic
    fun areIntentsEqual(first: Intent?, second: Intent?): Boolean {
        if (first == null || second == null) return first === second
        return first.filterEquals(second) && bundlesEqual(first.extras, second.extras)
    }

    @Suppress("DEPRECATION")
    private fun bundlesEqual(first: Bundle?, second: Bundle?): Boolean {
        if (first == null || second == null) return (first?.isEmpty ?: true) && (second?.isEmpty ?: true)
        if (first.keySet() != second.keySet()) return false
        return first.keySet().all { key ->
            val a = first.get(key)
            val b = second.get(key)
            if (a is Bundle && b is Bundle) bundlesEqual(a, b) else a == b
        }
    }
}
