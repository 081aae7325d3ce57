/*
 * Turns a haptic style from the mini app into a single vibration of 10, 30 or 50 ms.
 */
package io.boxo.events

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import io.boxo.js.events.IVibrationEvents
import io.boxo.js.params.HapticFeedback
import io.boxo.ui.main.BoxoActivity

class VibrationEvents(private val activity: BoxoActivity) : IVibrationEvents {

    /**
     * This is null when the service is missing or is not a Vibrator, and then vibrate does
     * nothing.
     */
    private val vibrator by lazy { activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    override fun vibrate(hapticFeedback: HapticFeedback) {
        val time = when (hapticFeedback.style) {
            HapticFeedback.Style.light -> 10L
            HapticFeedback.Style.medium -> 30L
            HapticFeedback.Style.heavy -> 50L
        }

        // API 26 and above take a VibrationEffect at default amplitude, while older versions use
        // the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(time)
        }
    }

}
