package epic.mychart.android.library.pushnotifications

import com.google.gson.annotations.SerializedName

/** The answer of GetPushNotificationDetails: the notification with the given id. */
class GetPushNotificationDetailsResponse(@SerializedName("Notification") val pushNotification: PushNotification?)
