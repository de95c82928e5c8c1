package com.brivitra.patientengagement.core.utilities

import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.webservice.GeneratedAuditWebServiceAPI

object AuditUtil {
    /** Tells the server, for the signed-in user, that a tracked feature was used; nothing without one. */
    @JvmStatic
    fun logFeatureUse(metric: FeatureTrackingMetric) {
        val api = getApplicationApi() ?: return
        val userContext = api.currentPatientContext ?: api.currentUserContext ?: return
        GeneratedAuditWebServiceAPI.getApi().logFeatureUse(userContext, metric.name).run()
    }

    enum class LogType {
        PatientEnteredFlowsheet,
        ProxyEnter,
        ProxyExit,
        SwitchContext,
        Action
    }

    enum class CommandActionType {
        Get,
        Put
    }

    enum class FeatureTrackingMetric {
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED
    }
}
