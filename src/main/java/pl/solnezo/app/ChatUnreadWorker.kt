package pl.solnezo.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ChatUnreadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // On Android 8 and later the channel must exist before a notification is posted on it.
        return try {
            ChatNotificationHelper.createChannel(applicationContext)
            ChatUnreadChecker.checkAndNotify(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "chat_unread_periodic_check"
        private const val ONE_TIME_WORK_NAME = "chat_unread_one_time_check"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the shortest period WorkManager allows.
            val periodicRequest = PeriodicWorkRequest.Builder(ChatUnreadWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // UPDATE keeps the existing schedule and swaps in the new request rather than
            // restarting the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
            )
        }

        fun checkSoon(context: Context) {
            val request = OneTimeWorkRequest.Builder(ChatUnreadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // REPLACE cancels a pending one-time check, so repeated calls leave at most one
            // queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
