package com.brivitra.patientengagement.core.component

import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.component.util.getRefApi
import epic.mychart.android.library.general.ApplicationComponentAPI
import epic.mychart.android.library.general.MyChartRefComponentAPI
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentRegistryTest {
    @Test
    fun theSdkRegistersItsApisWhenTheApplicationStarts() {
        assertTrue(getApplicationApi() is ApplicationComponentAPI)
        assertTrue(getRefApi() is MyChartRefComponentAPI)
    }
}
