// Stand-in for androidx.work, which is served only as AARs over a tree of other AARs that Maven
// puts on no class path. Only what the SDK calls: a worker really runs after its delay, on the
// main looper (so Robolectric's clock drives it); a new request under a unique name replaces the
// pending one, and cancelling drops it. Constraints are kept but not checked.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pending work lives only in this in-memory map; androidx.work stores enqueued work in its
     * database, so that work survives a process restart.
     */
    private val pending = mutableMapOf<String, Runnable>()

    fun beginUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        WorkContinuation { enqueueUnique(name, request) }

    fun cancelUniqueWork(name: String) {
        synchronized(pending) { pending.remove(name) }?.let { handler.removeCallbacks(it) }
    }

    private fun enqueueUnique(name: String, request: OneTimeWorkRequest) {
        cancelUniqueWork(name)
        val run = object : Runnable {
            override fun run() {
                synchronized(pending) { if (pending[name] === this) pending.remove(name) }
                // doWork runs on the main thread here, whereas androidx.work runs a Worker's
                // doWork on a background thread.
                request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(UUID.randomUUID(), request.tags))
                    .doWork()
            }
        }
        synchronized(pending) { pending[name] = run }
        handler.postDelayed(run, request.initialDelayMillis)
    }

    companion object {
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val appContext = context.applicationContext
            return instance?.takeIf { it.context === appContext } ?: WorkManager(appContext).also { instance = it }
        }
    }
}

class WorkContinuation internal constructor(private val onEnqueue: () -> Unit) {
    fun enqueue() = onEnqueue()
}

enum class ExistingWorkPolicy { REPLACE }

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }

        fun build() = Constraints(networkType)
    }
}

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out Worker>,
    val tags: Set<String>,
    val initialDelayMillis: Long,
    val constraints: Constraints?,
) {
    class Builder(private val workerClass: Class<out Worker>) {
        private val tags = mutableSetOf<String>()
        private var delayMillis = 0L
        private var constraints: Constraints? = null

        fun addTag(tag: String) = apply { tags.add(tag) }

        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { delayMillis = unit.toMillis(duration) }

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun build() = OneTimeWorkRequest(workerClass, tags.toSet(), delayMillis, constraints)
    }
}

class WorkerParameters(val id: UUID, val tags: Set<String>)

abstract class ListenableWorker(val applicationContext: Context, val workerParameters: WorkerParameters) {
    class Result private constructor() {
        companion object {
            @JvmStatic
            fun success() = Result()
        }
    }
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract fun doWork(): Result
}
