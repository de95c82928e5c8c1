/*
 * Checks that Robolectric's application is MainApplication and that it has set up the SDK with
 * itself and with MainActivity as the idle-timeout activity. It also checks that a logout through
 * WPAPIAuthentication sets MainActivity.isSigningOut.
 */
package org.pririza.mynovant

import android.app.Activity
import epic.mychart.android.library.api.classes.WPAPIApplication
import epic.mychart.android.library.api.classes.WPAPIAuthentication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startsTheSdkAndListensForLogout() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val sdk = WPAPIApplication.getApplication()!!
        assertEquals(app, sdk.androidApplication)
        assertEquals(MainActivity::class.java, sdk.idleTimeoutActivityClass)

        MainActivity.isSigningOut = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // runCatching absorbs any exception thrown by logout, so the test checks only that the
        // flag was set.
        runCatching { WPAPIAuthentication.logout(activity) }
        assertTrue(MainActivity.isSigningOut)
    }
}
