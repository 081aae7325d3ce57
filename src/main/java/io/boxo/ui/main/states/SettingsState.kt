/*
 * Holds a settings screen status, one of five enum values, plus a message; the companion factories
 * build each status, and only the not-available error takes a message.
 */
package io.boxo.ui.main.states

class SettingsState(val state: State, val message: String = "") {
    enum class State {
        LOADING_MINIAPP_SETTINGS,
        INTERNET_ERROR,
        DEFAULT_ERROR,
        NOT_AVAILABLE_ERROR,
        SUCCESS
    }

    companion object {
        fun loading(): SettingsState {
            return SettingsState(State.LOADING_MINIAPP_SETTINGS)
        }

        fun internetError(): SettingsState {
            return SettingsState(State.INTERNET_ERROR)
        }

        fun defaultError(): SettingsState {
            return SettingsState(State.DEFAULT_ERROR)
        }

        /**
         * The message defaults, so callers can report unavailability without any text.
         */
        fun notAvailableError(message: String = ""): SettingsState {
            return SettingsState(State.NOT_AVAILABLE_ERROR, message)
        }

        fun success(): SettingsState {
            return SettingsState(State.SUCCESS)
        }
    }
}
