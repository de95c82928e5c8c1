/*
 * Sets up the app process and the React Native host. It loads native libraries and starts the
 * MyChart library, sets MainActivity as the idle-timeout activity, turns push notifications off
 * and stops the idle timer. It also installs a logout listener that checks
 * MainActivity.lastActiveDate to tell an inactivity logout from other logouts, then updates
 * MyChartModule's route, stops its timer, sends the logout event and finishes the activity. The
 * React host is built from a DefaultReactNativeHost that adds MyChartPackage to the autolinked
 * packages.
 */
package org.pririza.mynovant

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import epic.mychart.android.library.api.classes.WPAPIApplication
import epic.mychart.android.library.api.classes.WPAPIAuthentication
import epic.mychart.android.library.api.classes.WPAPIIdleTimer
import epic.mychart.android.library.api.classes.WPAPIPushNotifications
import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener
import epic.mychart.android.library.api.interfaces.listeners.IWPPushNotificationsListener
import java.util.Date

class MainApplication : Application(), ReactApplication, IWPPushNotificationsListener {

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be initialized before any React Native native code is loaded.
    SoLoader.init(this, OpenSourceMergedSoMapping)

    // Initialize MyChart SDK
    try {
      WPAPIApplication.initializeApplication(this)

      WPAPIApplication.getApplication()?.apply {
        setIdleTimeoutActivityClass(MainActivity::class.java)
      } ?: run {
        // If the MyChart Library is null throw an exception to let devs know
        throw Exception("MyChart Library failed to initialize")
      }
      // Turns push notifications off, with this class as the listener, so the outcome reaches
      // onSetPushNotificationsStatusResultReturned.
      WPAPIPushNotifications.setPushNotificationsStatus(this, this, false)
    } catch (e: Exception){
      // Any failure in the MyChart setup is only logged; the timer stop and the logout listener
      // below still run.
      Log.d("ReactNative", "MyChart Library exploded!")
    }

    WPAPIIdleTimer.stopTimer()

    WPAPIAuthentication.setOnLogoutListener(object : IWPOnLogoutListener {
      override fun onLogoutStarted(activity: Activity) {
        // Handle the event where logout process has started
        MainActivity.isSigningOut = true
        val activityName = activity.componentName.className
        Log.d("ReactNative", "MainApplication#onLogoutStarted ->$activityName")
        val now = Date()
        Log.d("ReactNative", "MainApplication#onLogoutStarted - lastActiveDate ->${MainActivity.lastActiveDate}")
        // The gap since the last activity is in milliseconds; 10 * 60 * 1000 = 600000, which is
        // ten minutes.
        val diffMs = now.time - MainActivity.lastActiveDate.time
        // For example, last activity 12 minutes ago gives 720000 ≥ 600000, so the route becomes
        // SplashScreen. A shorter gap keeps whatever route was already set, which may be null.
        if(diffMs >= 10 * 60 * 1000){            
          // Log out due to timer timeout
          Log.d("ReactNative", "MainApplication#onLogoutStarted - logout due to timeout!")
          MyChartModule.navigationRouteOnCompletion = "SplashScreen"
        }
        
        MyChartModule.stopMyChartTimer()

        // A set route goes out with the event; if there is none, the overload without arguments is
        // used.
        if (MyChartModule.navigationRouteOnCompletion != null) {
          MyChartModule.emitEventLogout(MyChartModule.navigationRouteOnCompletion)
        }else{
          MyChartModule.emitEventLogout()
        }
        
        // The activity is finished only after the timer is stopped and the event is sent.
        activity.finish()
      }

      override fun onLogoutFinished(activity: Activity) {
        // Handle the event where logout process has completed
        val activityName = activity.componentName.className
        Log.d("ReactNative", "MainApplication#onLogoutFinished ->$activityName")
      }

      override fun shouldUseCustomUI(): Boolean {
        Log.d("ReactNative", "MainApplication#shouldUseCustomUI")
        return true
      }

      override fun canDismissUI() {
        Log.d("ReactNative", "MainApplication#canDismissUI")
      }
    })
  }

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // Starts from the autolinked packages and adds MyChartPackage by hand so the MyChart
          // module is registered.
          val packages = PackageList(this).packages

          // add the package to create native module
          packages.add(MyChartPackage())
          return packages
        }

        // Names the JS entry module that is loaded from the bundle.
        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        // New architecture and developer support are off, and Hermes is on.
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Each read calls getDefaultReactHost with the reactNativeHost above.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    /**
     * Both push-notification results are only logged; no state changes.
     */
    override fun onSetPushNotificationsStatusResultReturned(wpapiSetPushNotificationsStatusResult: WPAPISetPushNotificationsStatusResult) {
        Log.d("ReactNative", "MainApplication#onSetPushNotificationsStatusResultReturned")
    }

    override fun onPushNotificationsStatusReturned(wpapiPushNotificationsStatus: WPAPIPushNotificationsStatus) {
        Log.d("ReactNative", "MainApplication#onPushNotificationsStatusReturned")
    }

    /**
     * Every lifecycle callback here has an empty body.
     */
    inner class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Not needed in this case
        }

        override fun onActivityStopped(activity: Activity) {
            // Not needed in this case
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Not needed in this case
        }

        override fun onActivityResumed(activity: Activity) {
            // Not needed in this case
        }

        override fun onActivityPaused(activity: Activity) {
            // Not needed in this case
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Not needed in this case
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // Not needed in this case
        }
    }
}
