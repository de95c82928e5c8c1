package com.brivitra.patientengagement.core.utilities

object AuditUtil {
    enum class LogType {
        PatientEnteredFlowsheet,
        ProxyEnter,
        ProxyExit,
        SwitchContext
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
