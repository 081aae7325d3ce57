/*
 * Wraps the activity as a function passing each transaction script to evaluateJavascript.
 */
package io.boxo.ui.main

/** Transaction events evaluator */
internal class TransactionEventsEvaluator(private val activity: BoxoActivity) : (String) -> Unit {

    override fun invoke(js: String) = activity.evaluateJavascript(js)
}
