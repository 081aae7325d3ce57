/*
 * Wraps a login status with a message and a data string; the companion factories fill only the
 * fields each status uses.
 */
package io.boxo.ui.main.states

class LoginState(val state: State, val message: String = "", val data: String = "{}") {
    enum class State {
        IDLE,
        LOADING,
        ERROR,
        SUCCESS
    }

    companion object {
        fun idle(): LoginState {
            return LoginState(State.IDLE)
        }

        fun loading(): LoginState {
            return LoginState(State.LOADING)
        }

        fun error(message: String): LoginState {
            return LoginState(State.ERROR, message)
        }

        fun error(message: String, data: String): LoginState {
            return LoginState(State.ERROR, message, data)
        }

        /**
         * Passes data by name so message keeps its default.
         */
        fun success(data: String): LoginState {
            return LoginState(State.SUCCESS, data = data)
        }
    }
}
