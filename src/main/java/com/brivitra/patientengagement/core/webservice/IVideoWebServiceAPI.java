/*
 * Declares three video calls. Each takes the user context plus a platform and a name, and returns
 * a web service typed to VideoResponse that the caller configures with listeners and starts with
 * run.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The Video web services.
 */
public interface IVideoWebServiceAPI {
    IWebService<VideoResponse> getVideoLink(UserContext userContext, String platform, String name);

    IWebService<VideoResponse> logVideoView(UserContext userContext, String platform, String name);

    IWebService<VideoResponse> setVideoHandled(UserContext userContext, String platform, String name);
}
