package com.brivitra.patientengagement.core.component;

/**
 * How a feature opens when the user selects it.
 */
public enum NavigationType {
    ALERT,
    NEW_WORKFLOW
}
