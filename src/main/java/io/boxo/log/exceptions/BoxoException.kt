/*
 * Base SDK exception that exposes the given text as its message.
 */
package io.boxo.log.exceptions

open class BoxoException(override val message: String) : Exception(message)
