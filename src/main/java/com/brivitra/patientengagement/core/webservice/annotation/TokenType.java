package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of token a user holds for web-service calls.
 */
public enum TokenType {
    MyChart
}
