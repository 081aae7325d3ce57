/*
 * Declares a suspending call that reports an error event and returns a Boolean.
 */
package io.boxo.data.network

interface SentryService {
    suspend fun sendErrorEvent(appId: String, message: String, e: Throwable): Boolean
}
