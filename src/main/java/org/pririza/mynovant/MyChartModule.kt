package org.pririza.mynovant

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Date

/**
 * The native module through which JavaScript reaches the SDK, and through which the host tells
 * JavaScript that the SDK signed the user out.
 */
class MyChartModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  init {
    reactContext = context
  }

  override fun getName(): String = NAME

  /** Opens an SDK activity by type; csn names the appointment of "FutureAppointmentDetails". */
  @ReactMethod
  fun launch(activityType: String?, csn: String?) =
      MyChartActivity(reactApplicationContext.applicationContext, csn).launch(activityType)

  @ReactMethod
  fun launchActivity(deepLinkUrl: String?) =
      MyChartActivity(reactApplicationContext.applicationContext).launchActivity(deepLinkUrl)

  /** Calls back with the session URL of the FDI link [id] for the signed-in patient. */
  @ReactMethod
  fun FDILink(id: String, callback: Callback) {
    org.pririza.mynovant.FDILink(id, callback)
  }

  companion object {
    const val NAME = "MyChartModule"
    const val EVENT_LOGOUT = "MyChartLogout"

    lateinit var reactContext: ReactApplicationContext

    /** The JavaScript route to open once a logout has completed. */
    var navigationRouteOnCompletion: String? = null

    /** When the SDK's screens were opened; null while none is open. */
    var myChartTimerStart: Date? = null

    /** Counts from the moment an SDK screen opens; that moment is the last activity. */
    fun startMyChartTimer() {
      val now = Date()
      myChartTimerStart = now
      MainActivity.lastActiveDate = now
    }

    fun stopMyChartTimer() {
      myChartTimerStart = null
      MainActivity.myChartOpen = false
    }

    fun emitEventLogout(route: String?) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_LOGOUT, route)
      // The route belonged to this logout; the next one sets its own.
      navigationRouteOnCompletion = null
    }

    fun emitEventLogout() = emitEventLogout(null)
  }
}
