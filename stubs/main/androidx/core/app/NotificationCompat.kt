// Stand-in for AndroidX Core's notification API (not served by any registry here), over the
// platform's Notification.Builder and NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_HIGH = 1

    class BigTextStyle {
        val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence) = apply { style.bigText(text) }
    }

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder with a channel exists only from Android 8.0 (API 26); AndroidX
         * NotificationCompat.Builder also works on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun build(): Notification = builder.build()
    }
}

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    companion object {
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
