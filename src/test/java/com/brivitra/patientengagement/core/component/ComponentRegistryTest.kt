/*
 * Checks, under Robolectric, that the application's component APIs are registered once the app
 * starts. It also checks that the reference API reports pre-login onboarding as viewed only after
 * the EULA, notification and location steps have all been marked. Both tests reach the APIs
 * through getApplicationApi and getRefApi, so they rely on registration having happened during
 * application start-up.
 */
package com.brivitra.patientengagement.core.component

import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.component.util.getRefApi
import epic.mychart.android.library.general.ApplicationComponentAPI
import epic.mychart.android.library.general.MyChartRefComponentAPI
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentRegistryTest {
    @Test
    fun theSdkRegistersItsApisWhenTheApplicationStarts() {
        assertTrue(getApplicationApi() is ApplicationComponentAPI)
        assertTrue(getRefApi() is MyChartRefComponentAPI)
    }

    @Test
    fun preLoginOnboardingCountsAsViewedOnlyOnceEveryStepWasSeen() {
        val ref = getRefApi()!!
        val context = RuntimeEnvironment.getApplication()
        assertFalse(ref.hasUserViewedPreLoginOnboarding(context))
        ref.setEulaAccepted()
        ref.setNotificationsOnboardingViewed()
        assertTrue(ref.getEulaAccepted(context))
        // The EULA and notification steps alone are not enough, because the location step is still
        // unset at this point.
        assertFalse(ref.hasUserViewedPreLoginOnboarding(context))
        ref.setLocationOnboardingViewed()
        assertTrue(ref.hasUserViewedPreLoginOnboarding(context))
    }
}
