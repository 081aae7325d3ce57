/*
 * Wraps the activity as a function passing each location script to evaluateJavascript.
 */
package io.boxo.ui.main

/** Location events evaluator */
internal class LocationEventsEvaluator(private val activity: BoxoActivity) : (String) -> Unit {

    override fun invoke(js: String) = activity.evaluateJavascript(js)
}
