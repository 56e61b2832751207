package pl.solnezo.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SolneZoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmTokenRegistrar.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Each field prefers the notification payload, then the data payload, then a string
        // resource, so data-only messages still show.
        val notification = message.notification
        val isSiteNotification = message.data["type"] == "site_notification"
        val title = notification?.title
            ?: message.data["sender_name"]
            ?: getString(
                if (isSiteNotification) R.string.site_notification_title else R.string.chat_notification_title
            )
        val body = notification?.body
            ?: message.data["message"]
            ?: getString(
                if (isSiteNotification) R.string.site_notification_content else R.string.chat_notification_content
            )
        val targetUrl = message.data["target_url"]
            ?: message.data["url"]
            ?: if (isSiteNotification) ChatNotificationHelper.HOME_URL else ChatNotificationHelper.MESSAGES_URL

        // Site notifications keep their full title, while chat titles are cut to the sender's
        // first word.
        ChatNotificationHelper.showChatNotification(
            context = this,
            sender = title,
            message = body,
            targetUrl = targetUrl,
            compactTitle = !isSiteNotification
        )
    }
}
