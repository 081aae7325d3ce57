/*
 * Logging contract with two calls: one takes throwables, the other takes debug text.
 */
package io.boxo.log

interface Logger {
    fun error(error: Throwable)
    fun debug(message: String)
}
