// Stand-in for Firebase Cloud Messaging (its servers can't be had here): the push token is made
// once per process and kept; the host delivers messages by calling the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Task(TOKEN)

    companion object {
        // New in each process, unlike FCM, which keeps its token across restarts.
        private val TOKEN = UUID.randomUUID().toString()
        private val INSTANCE = FirebaseMessaging()

        fun getInstance() = INSTANCE
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
