package com.brivitra.patientengagement.core.component;

/**
 * The kind of application the SDK runs in.
 */
public enum ApplicationType {
    Bedside,
    MyChart
}
