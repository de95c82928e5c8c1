/*
 * Checks that PatientContext.isPatientProxy is true when a patient other than the user's own is
 * given, and false for the user's own record or for no patient. It also checks that UserContext
 * lists the user followed by the user's own patient.
 */
package com.brivitra.patientengagement.core.session

import com.brivitra.patientengagement.core.webservice.TestOrganization
import com.brivitra.patientengagement.core.webservice.TestPatient
import com.brivitra.patientengagement.core.webservice.TestUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PatientContextTest {
    @Test
    fun aPatientIsAProxyRecordUnlessItIsTheUsersOwn() {
        val own = TestPatient(0)
        val user = object : IPEUser by TestUser("alex", "t") {
            override fun getPatient(): IPEPatient = own
        }
        assertFalse(PatientContext(TestOrganization, user, own).isPatientProxy)
        assertTrue(PatientContext(TestOrganization, user, TestPatient(1)).isPatientProxy)
        assertFalse(PatientContext(TestOrganization, user, null).isPatientProxy)
        assertEquals(listOf(user, own), UserContext(TestOrganization, user).personList)
    }
}
