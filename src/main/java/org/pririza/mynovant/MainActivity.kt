package org.pririza.mynovant

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import java.util.Date

/**
 * The React Native screen that hosts the JavaScript app. The SDK's screens open above it.
 */
class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "MyNovant"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, false)

  override fun onUserInteraction() {
    super.onUserInteraction()
    lastActiveDate = Date()
  }

  companion object {
    /** Set while the SDK signs the user out. */
    var isSigningOut = false

    /** When the user was last active in the app. */
    var lastActiveDate = Date()

    /** Set while an SDK screen that the host opened is showing. */
    var myChartOpen = false
  }
}
