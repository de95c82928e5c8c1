/*
 * Turns a push notification's message payload into a deep-link destination, then loads the
 * notification's details so the link can be pointed at its real target. fromRemoteMessage builds a
 * destination with an empty URL and puts a new loader instance into its params as the data loader.
 * Calling getData on that loader runs fetchDetails, which uses either the push notification
 * service or, when the payload already carries a URL, the payload's details after a 100 ms
 * main-thread delay. Once details arrive, modify copies the link with the notification's URL and
 * WPR id, and strips the loader and the server-retrieval option.
 */
package epic.mychart.android.library.deeplink

import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import epic.mychart.android.library.pushnotifications.GetPushNotificationDetailsResponse
import epic.mychart.android.library.pushnotifications.NotificationActivity
import epic.mychart.android.library.pushnotifications.PushNotification
import epic.mychart.android.library.pushnotifications.PushNotificationService
import epic.mychart.android.library.utilities.PushPayloadParser
import kotlin.jvm.Transient
import org.json.JSONObject

/**
 * Serializable so it can sit inside deep-link params; callback is transient, so after
 * deserialization it stays null until setCallback is called.
 */
class PushNotificationDeepLinkLoader(
    private val pushNotificationId: String,
    private val details: DeepLinkDetails?,
    @Transient private var callback: DeepLinkCallback?
) : IDeepLinkLoader, java.io.Serializable
{
    // Evaluated on first access and then reused for this instance.
    private val servicesAvailable by lazy { WPUser.isFeatureAvailable(EpicServicesAvailable2019.PushNotificationDeepLink) }

    // Set only by onDetailsLoaded; until then modify sees null and produces an empty URL.
    private var notification: PushNotification? = null

    fun setCallback(callback: DeepLinkCallback?)
    {
        this.callback = callback
    }

    override fun modify(deepLink: IDeepLink): IDeepLink
    {
        // Falls back to an empty URL when there is no notification or its URL is null or empty,
        // e.g. a response without a deep link gives copyWithNewUrl("").
        val ret = notification?.deepLinkUrl?.takeIf { !StringUtils.isNullOrEmpty(it) }?.let { deepLink.copyWithNewUrl(it) }
            ?: deepLink.copyWithNewUrl("")
        // An empty or null focus WPR leaves any existing WprId param on the copy untouched.
        val notificationWpr = notification?._focusWpr?.takeIf { !StringUtils.isNullOrEmpty(it) }
        if (notificationWpr != null)
        {
            ret.params[DeepLinkParam.WprId] = notificationWpr
        }

        // The data is loaded: the link no longer asks the server
        ret.launchOptions.remove(DeepLinkOption.RetrieveExtraDataFromServer)
        // Remove the data loader
        ret.params.remove(DeepLinkParam.DataLoader)

        return ret
    }

    override fun getData(deepLink: IDeepLink, callback: (Boolean) -> Unit)
    {
        // With an empty id or the feature turned off, both the stored callback and the lambda are
        // told of failure, and no fetch is made.
        if (StringUtils.isNullOrEmpty(pushNotificationId) || !isServicesAvailable)
        {
            this.callback?.onResult(null, deepLink)
            this.callback = null
            callback.invoke(false)
            return
        }

        // The results arrive asynchronously, through the network listeners or the delayed
        // main-thread post.
        fetchDetails(pushNotificationId, details,
            { response -> onDetailsLoaded(deepLink, callback, response) },
            { exception -> onDetailsFailed(deepLink, callback, exception) })
    }


    private fun onDetailsLoaded(deepLink: IDeepLink, callback: (Boolean) -> Unit, response: GetPushNotificationDetailsResponse?)
    {
        // A null response leaves notification null, so modify then yields an empty URL.
        notification = response?.pushNotification
        // When a DeepLinkCallback is set, it alone gets the rewritten destination and the lambda
        // is not invoked; otherwise the lambda receives true. The stored callback is cleared so it
        // fires at most once.
        this.callback?.let {
            val updatedDeepLink = DeepLinkDestination.fromDeepLink(modify(deepLink))
            it.onResult(notification, updatedDeepLink)
            this.callback = null
        } ?: callback.invoke(true)
    }

    // Unlike the success path, the lambda is always told false here, even after the stored
    // callback has been notified with the unmodified link.
    private fun onDetailsFailed(deepLink: IDeepLink, callback: (Boolean) -> Unit, ex: WebServiceFailedException)
    {
        this.callback?.let {
            it.onResult(null, deepLink)
            this.callback = null
        }
        callback.invoke(false)
    }

    private val isServicesAvailable: Boolean
        get() = servicesAvailable


    companion object
    {
        fun fromRemoteMessage(remoteMessage: RemoteMessage): DeepLinkDestination?
        {
            try
            {
                // A missing payload becomes an empty string, which JSONObject rejects; the catch
                // below then returns null.
                val text = remoteMessage.data["payload"].orEmpty()
                val jsonSource = JSONObject(text)
                // A missing customerID or notificationID key makes getString throw, which also
                // ends in a null return.
                val orgId = jsonSource.getString("customerID") ?: throw Exception()
                val pushNotificationId = jsonSource.getString("notificationID") ?: throw Exception()
                val userOrgId = NotificationActivity.resolveOrgId(CustomFcmListenerService.getOrgId(orgId))

                // The embedded loader has no callback yet, so its results go only to the lambda
                // passed to getData unless setCallback is called later.
                val params = mutableMapOf<DeepLinkParam, Any>(
                    DeepLinkParam.Context to DeepLinkContext.PushNotification.withId(pushNotificationId),
                    DeepLinkParam.DataLoader to PushNotificationDeepLinkLoader(pushNotificationId, PushPayloadParser.parseDeepLinkDetails(jsonSource), null),
                    DeepLinkParam.AlertProvider to OrgAlertProvider(userOrgId),
                    DeepLinkParam.OrgId to userOrgId
                )
                // RetrieveExtraDataFromServer marks the link as still needing getData; modify
                // removes it once details are loaded.
                val options = mutableSetOf(
                    DeepLinkOption.PreventSwitchOrgsOnLoginPage,
                    DeepLinkOption.RetrieveExtraDataFromServer,
                    DeepLinkOption.ShowAlertForMismatchedOrg,
                    DeepLinkOption.ExternalDeepLink,
                    DeepLinkOption.AwaitSecurity
                )
                // Any status other than NOT_AUTHENTICATED also asks for a person-context switch.
                if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.NOT_AUTHENTICATED)
                {
                    options.add(DeepLinkOption.SwitchPersonContext)
                }
                // The URL starts empty and is replaced by modify with the notification's deep-link
                // URL.
                return DeepLinkDestination("", params, options)
            }
            catch (e: Exception)
            {
                return null
            }
        }

        fun fetchDetails(pushNotificationId: String, details: DeepLinkDetails?,
                         onSuccess: (GetPushNotificationDetailsResponse) -> Unit,
                         onFailure: (WebServiceFailedException) -> Unit)
        {
            // Details without a usable URL are ignored, and the server is queried instead.
            if (details == null || StringUtils.isNullOrEmpty(details.deepLinkUrl))
            {
                PushNotificationService.getInstance().getPushNotificationDetails(WPUser.getUserContext(), pushNotificationId)
                    .setCompleteListener {
                        deliverResponse(onSuccess, it)
                    }
                    .setErrorListener {
                        deliverFailure(onFailure, it)
                    }.run()
            }
            else
            {
                // Deliver the details carried in the payload after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    buildNotification(details, onFailure, pushNotificationId, onSuccess)
                }, 100)
            }
        }

        private fun buildNotification(details: DeepLinkDetails,
                                      onFailure: (WebServiceFailedException) -> Unit,
                                      pushNotificationId: String,
                                      onSuccess: (GetPushNotificationDetailsResponse) -> Unit)
        {
            // A payload flagged with an error is reported as a WebUnknownError failure rather than
            // built into a notification.
            if (details.hasError)
            {
                onFailure(WebServiceFailedException(WebServiceExceptionType.WebUnknownError, this::class.simpleName))
            }
            else
            {
                val pushNotification = PushNotification()
                pushNotification._pushNotificationId = pushNotificationId
                pushNotification._deepLinkUrl = details.deepLinkUrl
                // Without a focus WPR in the payload, the current user's account id is used, or an
                // empty string if no user is signed in, which modify then skips.
                if (StringUtils.isNullOrEmpty(details.focusWPR))
                {
                    pushNotification._focusWpr = WPUser.getCurrentUser()?.accountId.orEmpty()
                }
                else
                {
                    pushNotification._focusWpr = details.focusWPR
                }

                onSuccess(GetPushNotificationDetailsResponse(pushNotification))
            }
        }

        private fun deliverResponse(onSuccess: (GetPushNotificationDetailsResponse) -> Unit, result: GetPushNotificationDetailsResponse)
        {
            onSuccess(result)
        }

        private fun deliverFailure(onFailure: (WebServiceFailedException) -> Unit, exception: WebServiceFailedException?)
        {
            onFailure(exception!!)
        }
    }

    // Parsed from the message payload; a non-empty deepLinkUrl lets fetchDetails skip the network
    // request.
    class DeepLinkDetails constructor(val deepLinkUrl: String, val focusWPR: String, val hasError: Boolean): java.io.Serializable

    // Serializable to match the loader, although the loader's field holding it is transient.
    interface DeepLinkCallback: java.io.Serializable
    {
        fun onResult(notification: PushNotification?, deepLink: IDeepLink?)
    }
}
