package epic.mychart.android.library.pushnotifications

import android.app.PendingIntent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.R
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader

/** Receives the portal's push messages and posts a notification whose tap opens the message's deep link. */
class CustomFcmListenerService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message whose payload names no notification opens nothing, so it shows nothing.
        val destination = PushNotificationDeepLinkLoader.fromRemoteMessage(remoteMessage) ?: return
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(getString(R.string.wp_push_notification_channel_name)).build())
        val id = remoteMessage.messageId.hashCode()
        val tap = PendingIntent.getActivity(this, id, NotificationActivity.makeIntent(this, destination),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(remoteMessage.notification?.title ?: applicationInfo.loadLabel(packageManager))
            .setContentText(remoteMessage.notification?.body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "PushNotifications"

        /** The payload's customerID names the organization by its org id. */
        @JvmStatic
        fun getOrgId(customerId: String): String = customerId
    }
}
