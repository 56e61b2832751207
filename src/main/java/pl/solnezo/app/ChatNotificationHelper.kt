package pl.solnezo.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object ChatNotificationHelper {
    const val CHAT_CHANNEL_ID = "solnezo_chat_messages"
    const val HOME_URL = "https://fanzone.example"
    const val MESSAGES_URL = "https://fanzone.example/messages"
    const val EXTRA_TARGET_URL = "pl.solnezo.app.TARGET_URL"

    /**
     * Ids start at 1001 and grow with each call, so every message gets its own notification
     * instead of replacing the last one. The count restarts with the process.
     */
    private val notificationIds = AtomicInteger(1000)

    fun createChannel(context: Context) {
        // Channels exist only from Android 8; older versions rely on the builder's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            CHAT_CHANNEL_ID,
            context.getString(R.string.chat_notifications_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.chat_notifications_channel_description)
        }

        // Re-creating an existing channel keeps the importance the user chose; only the name and
        // description are refreshed.
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun showChatNotification(
        context: Context,
        sender: String,
        message: String,
        targetUrl: String = MESSAGES_URL,
        compactTitle: Boolean = true
    ) {
        // From Android 13, posting needs the runtime permission; without it the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // A blank or whitespace-only sender yields an empty title, so the generic title is used.
        val title = toNotificationTitle(sender, compactTitle).ifBlank {
            context.getString(R.string.chat_notification_title)
        }
        val content = toNotificationText(message, context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Reuses a MainActivity already on top instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TARGET_URL, targetUrl.ifBlank { MESSAGES_URL })
        }
        // Notifications with the same target URL share one PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras. Android 12 and later require an immutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            targetUrl.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(context).notify(notificationIds.incrementAndGet(), notification)
    }

    /**
     * The sender is trimmed, and compact mode then keeps the first word, so "  Fan Club Admin "
     * becomes "Fan". An empty sender gives "".
     */
    private fun toNotificationTitle(senderText: String, compactTitle: Boolean): String {
        val cleanSenderText = senderText.trim()
        if (!compactTitle) {
            return cleanSenderText
        }

        // Compact titles show only the first word of the sender name
        return cleanSenderText.split(Regex("\\s+")).firstOrNull().orEmpty()
    }

    private fun toNotificationText(messageText: String, context: Context): String {
        val cleanMessageText = messageText.trim()
        // Empty or whitespace-only messages fall back to the generic content text.
        if (cleanMessageText.isBlank()) {
            return context.getString(R.string.chat_notification_content)
        }

        // A message consisting of a single link gets a generic text instead
        if (cleanMessageText.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE))) {
            return context.getString(R.string.chat_notification_link_content)
        }

        return cleanMessageText
    }
}
