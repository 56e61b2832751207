/*
 * Shared helpers for the Robolectric tests: the application under test, granting the notification
 * permission, reading what was posted to the notification manager, and a polling wait.
 */
package pl.solnezo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val application get() = RuntimeEnvironment.getApplication()

/**
 * Only the notification permission is granted, so tests that post must call this before the code
 * that posts runs.
 */
fun grantNotifications() = shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/**
 * Everything posted through the application's NotificationManager so far, in posting order.
 */
val postedNotifications: List<Notification>
    get() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * A missing extra gives the string "null", because toString on a null value in Kotlin returns
 * "null".
 */
val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
/**
 * The URL a tap would open, read from the intent saved in the notification's PendingIntent.
 */
val Notification.targetUrl: String? get() = shadowOf(contentIntent).savedIntent.getStringExtra(ChatNotificationHelper.EXTRA_TARGET_URL)

/** Waits up to ten seconds for work on other threads, running what they post to the main looper. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // check throws IllegalStateException with "timed out" once ten seconds pass without the
        // condition holding.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs the main looper's queued work on each pass, so callbacks posted from background
        // threads can make the condition true.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
