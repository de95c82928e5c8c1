package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of server URL that web services are reached at.
 */
public enum UrlType {
    Interconnect
}
