package pl.solnezo.app

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ChatUnreadChecker {
    private const val PREFS_NAME = "chat_notifications"
    private const val KEY_LAST_NOTIFIED_MESSAGE_ID = "last_notified_message_id"
    private const val ENDPOINT_URL = "https://fanzone.example/includes/ajax/chat/mobile_unread.php"

    // One check at a time: the foreground polling and the worker would otherwise both notify a message.
    @Synchronized
    fun checkAndNotify(context: Context): Boolean {
        // With no cookie for the site there is no session, so nothing is fetched.
        val cookies = CookieManager.getInstance().getCookie(ChatNotificationHelper.HOME_URL) ?: return false
        val connection = URL(ENDPOINT_URL).openConnection() as HttpURLConnection

        connection.apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookies)
            setRequestProperty("User-Agent", "SolneZoAndroid/1.0")
        }

        // The early returns inside try still reach finally, so the connection is always closed.
        // Network and JSON errors are not caught here and reach the caller.
        return try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                return false
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val response = JSONObject(responseText)
            if (!response.optBoolean("logged_in", false)) {
                return false
            }

            val latest = response.optJSONObject("latest") ?: return false
            val latestMessageId = latest.optLong("message_id", 0L)
            // Message ids are taken to grow over time, so only an id above the last notified one
            // raises a notification. A missing id reads as 0 and is ignored.
            if (latestMessageId <= 0L || wasAlreadyNotified(context, latestMessageId)) {
                return false
            }

            // The id is stored before posting, so the message counts as handled even when showing
            // it returns early for lack of permission.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_NOTIFIED_MESSAGE_ID, latestMessageId)
                .apply()

            ChatNotificationHelper.showChatNotification(
                context = context,
                sender = latest.optString("sender_name"),
                message = latest.optString("message"),
                targetUrl = latest.optString("url", ChatNotificationHelper.MESSAGES_URL)
            )
            // true means a notification was attempted for a new message.
            true
        } finally {
            connection.disconnect()
        }
    }

    private fun wasAlreadyNotified(context: Context, latestMessageId: Long): Boolean {
        val lastNotifiedMessageId = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_NOTIFIED_MESSAGE_ID, 0L)

        return latestMessageId <= lastNotifiedMessageId
    }
}
