/*
 * Wraps another RequestSender so that requests with the same dedup key, sent within the dedup
 * interval, share one FutureTask and therefore one network call and its outcome. send finds or
 * creates the task under a lock on the pool, then runs it outside the lock. A finished task stays
 * pooled until it expires, so later callers inside the window get the stored result without a new
 * send.
 */
package api.request

import app.api.ApiRequest
import app.errors.ServiceException
import app.logging.Logger2
import com.google.gson.JsonObject
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask

class ApiRequestDeduplicator(val apiClient: RequestSender, val dedupIntervalProvider: DedupIntervalProvider) : RequestSender {
    /**
     * deduplication pool.
     *
     * key: deduplication key
     */
    val ongoingRequests = ConcurrentHashMap<String, ErrorCallbackTask>()

    override var apiHost: String
        get() = apiClient.apiHost
        set(value) {
            apiClient.apiHost = value
        }

    override fun evictAllConnections() {
        apiClient.evictAllConnections()
    }

    @Throws(ServiceException::class)
    override fun send(request: ApiRequest, sessionKey: String?): JsonObject {
        Logger2.verbose("send(request: ${request.javaClass.simpleName}, key: ${request.dedupKey()}, interval: ${dedupInterval()}, skipApiDedup: ${request.skipApiDedup()})")
        if (dedupInterval() == 0L) {
            return apiClient.send(request, sessionKey)
        }

        val key = request.dedupKey() ?: return apiClient.send(request, sessionKey)
        Logger2.debug("dedup key: $key")
        // An entry older than the interval is dropped first; for example, one created at 1000 ms
        // and checked at 1600 ms with a 500 ms interval is removed. skipApiDedup forces a fresh
        // task, which also replaces the pooled one.
        val task = synchronized(ongoingRequests) {
            ongoingRequests[key]?.let {
                if (System.currentTimeMillis() - it.createdAt > dedupInterval()) {
                    Logger2.verbose("send(request: ${request.javaClass.simpleName} removed expired request")
                    ongoingRequests.remove(key)
                }
            }

            val cachedTask = ongoingRequests[key]
            if (cachedTask == null || request.skipApiDedup()) {
                Logger2.verbose("send(request: ${request.javaClass.simpleName}) creates new ongoing request")
                val task = ErrorCallbackTask(System.currentTimeMillis(), FutureTask(Callable {
                    apiClient.send(request, sessionKey)
                }))
                ongoingRequests[key] = task
                task
            } else {
                Logger2.verbose("send(request: ${request.javaClass.simpleName}) has cached request")
                cachedTask
            }
        }

        try {
            // FutureTask.run executes the call only once; every other holder returns from run at
            // once and blocks in get until the result is ready.
            task.futureTask.run()
            return task.futureTask.get() as JsonObject
        } catch (e: Exception) {
            // get wraps failures in ExecutionException, so a ServiceException cause is rethrown as
            // is and anything else becomes ServiceException(0, e).
            e.cause?.let {
                if (it is ServiceException) {
                    throw it
                }
            }
            throw ServiceException(0, e)
        }
    }

    override fun cancelAllRequests() {
        Logger2.verbose(">> ApiRequestDeduplicator::cancelAllRequests()")
        synchronized(ongoingRequests) {
            // Clearing the pool does not stop tasks already running, and their current waiters
            // still receive results.
            ongoingRequests.clear()
        }
        return apiClient.cancelAllRequests()
    }

    /**
     * Null or non-positive means deduplication is off (0); positive values are raised to at least
     * 50, so 10 gives 50 and 200 stays 200.
     */
    fun dedupInterval() = dedupIntervalProvider()?.takeIf { it > 0 }?.coerceAtLeast(50L) ?: 0L
}
