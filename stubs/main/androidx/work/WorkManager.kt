// Stand-in for AndroidX WorkManager (not served by any registry here): a small scheduler that
// runs the work in this process, off the main thread. One-time work runs at once, periodic work
// at once and then every period. One-time work whose network constraint is not met, or that asks
// to retry, runs again after RETRY_DELAY_MS in its name's slot; periodic work at its next period.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val pendingOneTime = mutableMapOf<String, Future<*>>()
    private val periodic = mutableMapOf<String, PeriodicWorkRequest>()

    /** REPLACE: a still pending request of that name, or its retry, is dropped. */
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueueOneTime(name, request, 0)

    @Synchronized
    private fun enqueueOneTime(name: String, request: OneTimeWorkRequest, delayMs: Long) {
        pendingOneTime.remove(name)?.cancel(false)
        lateinit var future: Future<*>
        future = executor.schedule({
            if (!run(request)) {
                synchronized(this) { if (pendingOneTime[name] === future) enqueueOneTime(name, request, RETRY_DELAY_MS) }
            }
        }, delayMs, TimeUnit.MILLISECONDS)
        pendingOneTime[name] = future
    }

    /** UPDATE: a name already scheduled keeps its schedule and runs the new request on it. */
    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (periodic.put(name, request) == null) {
            executor.scheduleAtFixedRate({ run(synchronized(this) { periodic.getValue(name) }) }, 0, request.periodMillis, TimeUnit.MILLISECONDS)
        }
    }

    /** Runs the worker when its constraint is met; false when it did not run or asks to retry. */
    private fun run(request: WorkRequest): Boolean {
        val ready = request.constraints.requiredNetworkType != NetworkType.CONNECTED ||
            context.getSystemService(ConnectivityManager::class.java).activeNetwork != null
        return ready && request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters()).doWork() != Worker.Result.retry()
    }

    companion object {
        /**
         * The retry delay is fixed here, while WorkManager's default backoff is exponential from
         * 30 seconds.
         */
        private const val RETRY_DELAY_MS = 30_000L
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val appContext = context.applicationContext
            return instance?.takeIf { it.context === appContext } ?: WorkManager(appContext).also { instance = it }
        }
    }
}
