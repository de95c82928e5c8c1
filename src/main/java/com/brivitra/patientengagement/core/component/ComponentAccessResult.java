package com.brivitra.patientengagement.core.component;

/**
 * Whether a component grants access to one of its features for a context.
 */
public enum ComponentAccessResult {
    ACCESS_ALLOWED,
    ACCESS_DENIED
}
