package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

/**
 * Utility used for managing MyChart Local Broadcasts (i.e., those registered with and sent by the [Context] of the
 * application - these types of broadcasts never reach other apps)
 */
object BroadcastManager {
    private const val logCatTag = "MyChartBroadcastManager"

    /**
     * Maps each caller's receiver to the logging wrapper registered in its place, so
     * unregisterReceiver can hand the system the object it actually holds. An entry is removed on
     * the first unregister of its receiver.
     */
    private val debugReceiverMap: MutableMap<BroadcastReceiver, BroadcastReceiver> by lazy { mutableMapOf() }
    @Synchronized get

    /**
     * Sends a local broadcast.
     */
    @JvmStatic
    fun sendLocalBroadcast(context: Context, intent: Intent) {
        // Always explicitly target the application package as we can never send implicit intents to other
        // (potentially malicious) apps.
        intent.setPackage(context.applicationContext.packageName)
        // Sending the Context's broadcast to an application context will send broadcasts
        // effectively "locally" since the only things that can receive it are explicit
        // receivers in the app.
        context.sendBroadcast(intent)
        // Logging happens after the send call returns. Delivery is asynchronous, so this line may
        // appear before or after the broadcast is received.
        if (debugMode) onDebugModeBroadcastSent(intent)
    }

    /**
     * Sends a local broadcast with the given action.
     */
    @JvmStatic
    fun sendLocalBroadcast(context: Context, action: String) {
        // The new Intent carries no package; the overload adds the application package before
        // sending.
        sendLocalBroadcast(context, Intent(action))
    }

    /**
     * Sends a local ordered broadcast.
     */
    @JvmStatic
    fun sendLocalOrderedBroadcast(
        context: Context,
        intent: Intent,
        receiverPermission: String? = null
    ) {
        // Always explicitly target the application package as we can never send implicit intents to other
        // (potentially malicious) apps.
        intent.setPackage(context.applicationContext.packageName)
        // Sending the Context's broadcast to an application context will send broadcasts
        // effectively "locally" since the only things that can receive it are explicit
        // receivers in the app.
        context.sendOrderedBroadcast(
            intent,
            receiverPermission
        )
        if (debugMode) onDebugModeBroadcastSent(intent)
    }

    /**
     * Sends a local ordered broadcast with the given action.
     */
    @JvmStatic
    fun sendLocalOrderedBroadcast(
        context: Context,
        action: String,
        receiverPermission: String? = null
    ) {
        sendLocalOrderedBroadcast(context, Intent(action), receiverPermission)
    }

    /**
     * Registers a non-exported [BroadcastReceiver] that listens for the given action.
     *
     * @param context The context to register the receiver with.
     * @param receiver The receiver to register.
     * @param action The action to filter on.
     */
    @JvmStatic
    fun registerLocalReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        action: String
    ): Intent? = registerLocalReceiver(context, receiver, intentFilterOf(action))

    /**
     * Registers a non-exported [BroadcastReceiver] that listens for elements of [filter].
     *
     * @param context The context to register the receiver with.
     * @param receiver The receiver to register.
     * @param filter The filter to determine what intents to listen for. Use the [intentFilterOf] factory
     * function or the IntentFilter.create() function to create an intent filter that listens for just a single
     * software action.
     */
    @JvmStatic
    fun registerLocalReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter
    ): Intent? =
        ContextCompat.registerReceiver(
            context,
            (if (debugMode) getOrCreateDebugReceiver(receiver) else receiver),
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    /**
     * Unregisters a [BroadcastReceiver] that has been registered either directly or using this BroadcastManager.
     */
    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver?) {
        // A null receiver maps to null, so nothing is unregistered.
        getAndPopDebugReceiverOrDefault(receiver)?.let { mappedReceiver ->
            runCatching {
                context.unregisterReceiver(mappedReceiver)
            }.onFailure {
                // Android throws IllegalArgumentException for a receiver that is not registered,
                // such as one unregistered twice. Internal builds rethrow it after logging, and
                // other builds only log it.
                when (it) {
                    // Let any other exception propagate up the call stack. This exception is being thrown
                    // by the Android sdk.
                    is IllegalArgumentException -> {
                        val stackTrace = Log.getStackTraceString(it)
                        Log.e(
                            logCatTag,
                            "Caught exception while unregistering $receiver:\n$stackTrace"
                        )

                        if (debugMode) {
                            throw it
                        }
                    }
                    else -> throw it
                }
            }
        }
    }

    /**
     * This is read fresh on every use and is false when no application component API is provided,
     * so it can differ between registering and unregistering a receiver.
     */
    private val debugMode: Boolean
        get() =
            ComponentAPIProvider.get(
                ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java
            )?.isInternalBuild() ?: false

    private fun onDebugModeBroadcastSent(intent: Intent) {
        val action = intent.unwrapAction()
        Log.i(
            logCatTag,
            """
                SENT broadcast
                    INTENT: $intent
                    ACTION: $action
            """.trimIndent()
        )
    }

    internal fun onDebugModeBroadcastReceived(receiver: BroadcastReceiver, intent: Intent) {
        val action = intent.unwrapAction()
        Log.i(
            logCatTag,
            """
                RECEIVED broadcast
                    RECEIVER: $receiver
                    INTENT: $intent
                    ACTION: $action
            """.trimIndent()
        )
    }

    // Wraps the receiver so that each received broadcast is logged before being forwarded to it.
    private fun getOrCreateDebugReceiver(receiver: BroadcastReceiver): BroadcastReceiver =
        debugReceiverMap[receiver] ?: (object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Logs before forwarding, so the entry appears even if the receiver throws.
                onDebugModeBroadcastReceived(receiver, intent)
                receiver.onReceive(context, intent)
            }
        }).apply {
            // Caching the wrapper makes repeated registration of one receiver reuse the same
            // wrapper, keeping a single map entry.
            debugReceiverMap[receiver] = this
        }

    /**
     * The lookup does not depend on debugMode, so a wrapper is still found if the mode changed
     * after registering. Returns the receiver itself when it was never wrapped, and null for null.
     */
    private fun getAndPopDebugReceiverOrDefault(receiver: BroadcastReceiver?): BroadcastReceiver? =
        debugReceiverMap[receiver]?.also { debugReceiverMap.remove(receiver) } ?: receiver
}
