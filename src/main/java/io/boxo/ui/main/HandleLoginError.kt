/*
 * Maps a login failure to an error LoginState: unresolved hosts and timeouts get a connection
 * message, BoxoLoginException passes its own message and data, and anything else gets a generic
 * message.
 */
package io.boxo.ui.main

import io.boxo.R
import io.boxo.log.exceptions.BoxoLoginException
import io.boxo.ui.main.states.LoginState
import io.boxo.utils.extensions.mutable
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal fun BoxoViewModel.handleLoginError(e: Throwable) {
    if (e is UnknownHostException || e is SocketTimeoutException) {
        loginState.mutable().value = LoginState.error(context.getString(R.string.boxo_login_internet_connection_error))
    } else {
        if (e is BoxoLoginException) {
            loginState.mutable().value = LoginState.error(e.message, e.data)
        } else {
            loginState.mutable().value = LoginState.error(context.getString(R.string.boxo_login_unknown_error))
        }
    }

    // Resetting to idle right after the error makes the error a one-shot value rather than the
    // lasting state.
    loginState.mutable().value = LoginState.idle()
}
