package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastManagerTest {
    @Test
    fun deliversToItsReceiverAndUnregistersSafely() {
        val context = RuntimeEnvironment.getApplication()
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.unwrapAction()
            }
        }
        BroadcastManager.registerLocalReceiver(context, receiver, "test.ACTION_PING")
        BroadcastManager.sendLocalBroadcast(context, "test.ACTION_PING")
        BroadcastManager.sendLocalBroadcast(context, "test.ACTION_OTHER")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("test.ACTION_PING"), received)

        BroadcastManager.unregisterReceiver(context, receiver)
        // A second unregister (and a null receiver) only logs outside internal builds.
        BroadcastManager.unregisterReceiver(context, receiver)
        BroadcastManager.unregisterReceiver(context, null)
        BroadcastManager.sendLocalBroadcast(context, "test.ACTION_PING")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)
    }
}
