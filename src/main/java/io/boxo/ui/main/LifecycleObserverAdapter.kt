/*
 * Lets a plain function serve both as a LiveData Observer and as a Function1 by delegating to it.
 */
package io.boxo.ui.main

import androidx.lifecycle.Observer

/** Lifecycle Observer wrapper around a function */
internal class LifecycleObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any>, Function1<Any?, Unit> by function {

    override fun onChanged(value: Any) {
        function(value)
    }

    /**
     * Adapters are equal when they wrap an equal function, so a new adapter around the same
     * function matches an existing one.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is LifecycleObserverAdapter && function == other.function

    /**
     * The hash follows the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
