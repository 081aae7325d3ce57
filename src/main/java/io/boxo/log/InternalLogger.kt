/*
 * Wraps another logger and passes all output to it. For invalid-JSON errors tied to an app id, it
 * also reports the error to Sentry in a background coroutine.
 */
package io.boxo.log

import io.boxo.data.network.SentryService
import io.boxo.log.exceptions.InvalidJsonException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class InternalLogger(
    private val logger: Logger,
    private val sentry: SentryService
) : Logger {

    fun error(appId: String, error: Throwable) {
        error(error)
        if (error is InvalidJsonException) {
            // Starts a new main-thread scope for each report, and runCatching keeps a failing send
            // from crashing the app.
            MainScope().launch {
                runCatching { sentry.sendErrorEvent(appId, "jssdk_json_error", error) }
            }
        }
    }

    override fun error(error: Throwable) = logger.error(error)

    override fun debug(message: String) = logger.debug(message)
}
