/*
 * Wraps a JSON failure, keeping its message or an empty one.
 */
package io.boxo.log.exceptions

class InvalidJsonException(throwable: Throwable) : BoxoException(throwable.message ?: "")
