/*
 * SDK login failure that carries an extra data string with the message.
 */
package io.boxo.log.exceptions

class BoxoLoginException(
    override val message: String,
    val data: String,
) : BoxoException(message)
