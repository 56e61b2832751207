/*
 * Feeds RemoteMessages straight to SolneZoFirebaseMessagingService and checks the notifications it
 * posts: a chat message from data, a site notification with a notification part, and a blank
 * message with only a URL.
 */
package pl.solnezo.app

import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolneZoFirebaseMessagingServiceTest {
    @Test
    fun pushMessagesBecomeChatOrSiteNotifications() {
        grantNotifications()
        val service = Robolectric.setupService(SolneZoFirebaseMessagingService::class.java)
        // The sender name is trimmed and cut to its first word; with no URL, a tap opens the
        // messages page.
        service.onMessageReceived(RemoteMessage(mapOf("sender_name" to " Jan Nowak", "message" to "Bilety już są!")))
        // A site notification takes its title from the notification part and shows the fixed link
        // text; a tap opens the home page, not the URL in the body.
        service.onMessageReceived(
            RemoteMessage(
                mapOf("type" to "site_notification"),
                RemoteMessage.Notification("Nowy turniej w sobotę", " https://fanzone.example/turnieje/7 "),
            )
        )
        // A blank message falls back to the generic chat title and text while keeping the given
        // URL.
        service.onMessageReceived(RemoteMessage(mapOf("message" to " ", "url" to "https://fanzone.example/messages/9")))

        assertEquals(
            listOf(
                Triple("Jan", "Bilety już są!", ChatNotificationHelper.MESSAGES_URL),
                Triple("Nowy turniej w sobotę", service.getString(R.string.chat_notification_link_content), ChatNotificationHelper.HOME_URL),
                Triple(
                    service.getString(R.string.chat_notification_title),
                    service.getString(R.string.chat_notification_content),
                    "https://fanzone.example/messages/9",
                ),
            ),
            postedNotifications.map { Triple(it.title, it.text, it.targetUrl) },
        )
    }
}
