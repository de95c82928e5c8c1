/*
 * Declares the single audit call, which hands back a configured web service for the caller to
 * start.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.google.gson.JsonObject;

/**
 * The Audit web services.
 */
public interface IAuditWebServiceAPI {
    IWebService<JsonObject> logFeatureUse(UserContext userContext, String metric);
}
