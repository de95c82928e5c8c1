/*
 * Wraps a lazily built receiver so that a DisposableEffect can unregister it through
 * BroadcastManager when disposed.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * A DisposableEffectResult that unregisters the wrapped BroadcastReceiver
 */
internal class ReceiverEffect(private val context: Context, private val receiverLazy: Lazy<BroadcastReceiver>) :
    DisposableEffectResult {
    override fun dispose() {
        // Reading value builds the receiver first if it was never built.
        BroadcastManager.unregisterReceiver(context, receiverLazy.value)
    }
}
