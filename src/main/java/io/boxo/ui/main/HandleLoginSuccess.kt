/*
 * Publishes a successful login with its data, then at once resets the login state to idle.
 */
package io.boxo.ui.main

import io.boxo.ui.main.states.LoginState
import io.boxo.utils.extensions.mutable

internal fun BoxoViewModel.handleLoginSuccess(data: String) {
    loginState.mutable().value = LoginState.success(data)
    loginState.mutable().value = LoginState.idle()
}
