package com.brivitra.patientengagement.authentication.enums;

/**
 * What a two-factor screen is for: turning it on, turning it off, or neither named.
 */
public enum TwoFactorWorkflow {
    OPT_IN,
    OPT_OUT,
    UNKNOWN
}
