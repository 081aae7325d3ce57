/*
 * Sends debug and error messages to Android Logcat under one fixed tag, but only while logging is
 * enabled.
 */
package io.boxo.log

import android.util.Log

class DefaultLogger(private var logEnabled: Boolean) : Logger {
    private val TAG = "BoxoSDK"

    private fun log(level: Level, message: String) {
        // The flag is checked on each call, and with it off, messages are dropped.
        if (!logEnabled) return
        when (level) {
            Level.DEBUG -> Log.d(TAG, message)
            Level.ERROR -> Log.e(TAG, message)
        }
    }

    override fun error(error: Throwable) = log(Level.ERROR, Log.getStackTraceString(error))

    override fun debug(message: String) = log(Level.DEBUG, message)

    enum class Level {
        DEBUG,
        ERROR
    }
}
