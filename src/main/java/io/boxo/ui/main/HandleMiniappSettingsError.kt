/*
 * Maps a miniapp settings failure to a SettingsState and, for failures other than network ones,
 * also reports it to the miniapp's lifecycle listener when one is set.
 */
package io.boxo.ui.main

import io.boxo.log.exceptions.BoxoException
import io.boxo.ui.main.states.SettingsState
import io.boxo.utils.extensions.mutable
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal fun BoxoViewModel.handleMiniappSettingsError(e: Throwable) {
    // Network failures only set the internet error state; the listener is not told.
    if (e is UnknownHostException || e is SocketTimeoutException) {
        settingsState.mutable().value = SettingsState.internetError()
    } else {
        if (e is BoxoException) {
            settingsState.mutable().value = SettingsState.notAvailableError(e.message)
            miniapp.lifecycleListener?.onError(miniapp, e.message)
        } else {
            settingsState.mutable().value = SettingsState.defaultError()
            // Unrecognised failures report a fixed error key instead of the exception's message.
            miniapp.lifecycleListener?.onError(miniapp, "miniapp_settings_unknown_error")
        }
    }
}
