/*
 * Computes an exponential retry delay in milliseconds from a retry count.
 */
package com.gallador.journalthis.sync

object SyncBackoffPolicy {
    private const val BASE_SECONDS = 20L
    private const val MAX_SECONDS = 21_600L

    fun retryDelayMillis(retryCount: Int): Long {
        val capped = retryCount.coerceIn(0, 12)
        var delaySeconds = BASE_SECONDS
        // Doubles once per retry: count 3 gives 160 s, and count 11 or more hits the 21,600 s cap.
        repeat(capped) {
            delaySeconds = (delaySeconds * 2).coerceAtMost(MAX_SECONDS)
        }
        return delaySeconds * 1000L
    }
}
