package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.PatientContext

/** The patient a restricted-access login opened, apart from the app's own session. */
class RestrictedAccessPatientContext(organization: IPEOrganization?, user: IPEUser?, patient: IPEPatient?) :
    PatientContext(organization, user, patient)
