// Stand-in for AndroidX WorkManager's worker API (not served by any registry here).
package androidx.work

import android.content.Context
import java.util.concurrent.TimeUnit

class WorkerParameters

abstract class Worker(val applicationContext: Context, @Suppress("unused") workerParams: WorkerParameters) {
    abstract fun doWork(): Result

    /**
     * Unlike WorkManager, this has no failure result; only success and retry.
     */
    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class ExistingWorkPolicy { REPLACE }

enum class ExistingPeriodicWorkPolicy { UPDATE }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }
        fun build() = Constraints(networkType)
    }
}

/** [periodMillis] is 0 for one-time work. */
abstract class WorkRequest(val workerClass: Class<out Worker>, val constraints: Constraints, val periodMillis: Long)

class OneTimeWorkRequest(workerClass: Class<out Worker>, constraints: Constraints) :
    WorkRequest(workerClass, constraints, 0) {
    class Builder(private val workerClass: Class<out Worker>) {
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = OneTimeWorkRequest(workerClass, constraints)
    }
}

class PeriodicWorkRequest(workerClass: Class<out Worker>, constraints: Constraints, periodMillis: Long) :
    WorkRequest(workerClass, constraints, periodMillis) {
    class Builder(private val workerClass: Class<out Worker>, private val interval: Long, private val unit: TimeUnit) {
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        /**
         * Unlike WorkManager, which raises any interval under fifteen minutes to fifteen minutes,
         * this keeps the interval as given.
         */
        fun build() = PeriodicWorkRequest(workerClass, constraints, unit.toMillis(interval))
    }
}
