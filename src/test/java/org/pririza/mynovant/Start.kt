package org.pririza.mynovant

import android.content.Intent
import epic.mychart.android.library.api.classes.WPAPIApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's start under Robolectric (README: "Start"): Android creates the manifest's
 * MainApplication, then the launcher activity; this prints what each shows.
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
    }
}
