/*
 * Builds the web service call that fetches one push notification's details by id from the server,
 * for the signed-in user when a context is given. The method only configures an IWebService and
 * returns it; it sends nothing itself. Its JSON response is parsed into
 * GetPushNotificationDetailsResponse. Callers reach the method through the one eager instance from
 * getInstance.
 */
package epic.mychart.android.library.pushnotifications

import android.net.Uri
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.UrlProvider
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.annotation.UrlType

/** The web services of push notifications. */
class PushNotificationService private constructor() {
    /** The deep link and focus patient of the user's notification with the given id. */
    fun getPushNotificationDetails(userContext: UserContext?, pushNotificationId: String): IWebService<GetPushNotificationDetailsResponse> {
        val webService: IWebService<GetPushNotificationDetailsResponse> = WebService(true)
        val user = userContext?.user

        // As in the generated web services: the user's own Interconnect URL, else the global one.
        val apiServerURL = user?.getWebServiceUrl(UrlType.Interconnect)
        // A null or blank user URL, including when there is no user context, falls back to the
        // global Interconnect URL.
        val baseURI = if (StringUtils.isNullOrWhiteSpace(apiServerURL)) UrlProvider.getInstance().getUrlString(UrlType.Interconnect) else apiServerURL
        // The suffix joins the base without a slash, and the method name becomes a new segment: a
        // base ending in /api gives /api_2020/GetPushNotificationDetails.
        webService.setUrl(Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath("GetPushNotificationDetails").build().toString())
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)

        // Without a user, the call carries no authorization, locale or device id headers; the
        // website name header needs only an organization.
        if (user != null) {
            webService.setAuthorization("MyChart " + user.getToken(TokenType.MyChart))
            webService.addHeader("X-Epic-Locale", user.commandLocaleString)
            webService.addHeader("X-Epic-DeviceID", user.deviceID)
        }
        userContext?.organization?.let { webService.addHeader("X-Epic-WebsiteName", it.websiteName) }

        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPushNotificationDetailsResponse::class.java, userContext))
        // The notification id goes out as the NotificationID parameter.
        webService.addParameter("NotificationID", pushNotificationId)
        return webService
    }

    companion object {
        private val instance = PushNotificationService()

        @JvmStatic
        fun getInstance(): PushNotificationService = instance
    }
}
