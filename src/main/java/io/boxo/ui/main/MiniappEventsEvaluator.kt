/*
 * Wraps the activity as a function passing each miniapp script to evaluateJavascript.
 */
package io.boxo.ui.main

/** Miniapp events evaluator */
internal class MiniappEventsEvaluator(private val activity: BoxoActivity) : (String) -> Unit {

    override fun invoke(js: String) = activity.evaluateJavascript(js)
}
