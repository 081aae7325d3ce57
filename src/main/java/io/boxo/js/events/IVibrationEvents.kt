package io.boxo.js.events

import io.boxo.js.params.HapticFeedback

/**
 * The native vibration target
 */
interface IVibrationEvents {
    /**
     * Receives parsed haptic parameters; invalid JSON is logged instead.
     */
    fun vibrate(hapticFeedback: HapticFeedback)
}
