/*
 * Process-wide mutable system bar heights, zero until assigned.
 */
package io.boxo.utils

object UiConst {
    var statusBarHeight: Int = 0
    var navigationBarHeight: Int = 0
}
