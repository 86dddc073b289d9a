package dev.normelio.agent.network

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * OkHttp interceptor that captures request/response info for NormeLio network monitoring.
 *
 * Usage in main app's OkHttpClient:
 * ```kotlin
 * val client = OkHttpClient.Builder()
 *     .addInterceptor(NormeLioNetworkInterceptor.get() as Interceptor)
 *     .build()
 * ```
 */
object NormeLioNetworkInterceptor {

    private val entries = ConcurrentLinkedDeque<NetworkLogEntry>()
    private val installed = AtomicBoolean(false)
    private val totalCounter = AtomicInteger(0)

    private val sensitiveHeaders = setOf(
        "authorization",
        "cookie",
        "set-cookie",
        "x-api-key",
        "x-auth-token",
        "proxy-authorization",
    )

    /** Returns an OkHttp Interceptor instance, typed as Any. */
    fun get(): Any {
        // isInstalled only records that get() was called, not that a client actually added the
        // interceptor.
        installed.set(true)
        return InterceptorImpl
    }

    val isInstalled: Boolean get() = installed.get()

    fun getLogs(): List<NetworkLogEntry> = entries.toList()

    fun getTotalCount(): Int = totalCounter.get()

    fun clear() {
        entries.clear()
        totalCounter.set(0)
    }

    internal fun addEntry(entry: NetworkLogEntry) {
        entries.addLast(entry)
        // Counts every entry since the last clear(), so it can exceed what is retained: 150 calls
        // give a count of 150 while the log holds the latest 100.
        totalCounter.incrementAndGet()
        // Trim to max size
        while (entries.size > MAX_ENTRIES) {
            entries.pollFirst()
        }
    }

    internal fun maskHeader(name: String, value: String): String {
        // Names are compared lowercased, so matching ignores case; the whole value is replaced.
        return if (name.lowercase() in sensitiveHeaders) "****REDACTED****" else value
    }

    private const val MAX_ENTRIES = 100
    internal const val REQUEST_BODY_LIMIT = 1024
    internal const val RESPONSE_BODY_LIMIT = 4096
}
