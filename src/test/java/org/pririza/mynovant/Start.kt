package org.pririza.mynovant

import com.facebook.react.bridge.BridgeReactContext
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import epic.mychart.android.library.prelogin.SplashActivity
import java.time.Duration
import epic.mychart.android.library.api.classes.WPAPIApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's start under Robolectric (README: "Start"): Android creates the manifest's
 * MainApplication, then the launcher activity, then the SDK's entry screen that the module's deep
 * links reach and the login screen it opens; this prints what each shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("START application: ${app.javaClass.name} (${app.getString(app.applicationInfo.labelRes)})")
        val sdk = WPAPIApplication.getApplication()
        println("START SDK initialised: ${sdk != null}, idle-timeout activity: ${sdk?.idleTimeoutActivityClass?.name}")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("START launcher: ${launcher.component?.className}")
        val shown = runCatching {
            Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        }
        shown.onSuccess { println("START shows: ${it.window.decorView.rootView}") }
        shown.onFailure { println("START React Native's screen cannot render on the JVM: $it") }

        // The SDK's entry, signed out: JavaScript opens a screen through the module, whose deep link
        // reaches SplashActivity; it keeps the link for after the login and opens the login screen.
        shadowOf(app).clearNextStartedActivities()
        MyChartModule(BridgeReactContext(app)).launchActivity("epichttp://futureappointment?csn=1")
        val deepLink = shadowOf(app).nextStartedActivity
        val entry = app.packageManager.resolveActivity(deepLink, 0)!!.activityInfo.name
        println("START JavaScript's launchActivity, signed out, starts ${deepLink.dataString}, which reaches: $entry")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, deepLink).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val login = shadowOf(splash).nextStartedActivity
        println("START it opens: ${login.component?.className}")
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        println("START shows: ${loginScreen.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
        println("START on a first run it also opens: ${shadowOf(loginScreen).nextStartedActivity?.component?.className}")
    }
}
