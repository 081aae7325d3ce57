/*
 * Shows a non-cancelable spinner on a transparent background. Each show restarts a 30-second
 * timer, and when it runs out a second non-cancelable dialog appears whose OK button dismisses
 * both.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import io.boxo.R

internal class LoadingDialog(context: Context): AlertDialog(context) {

    private var timer: CountDownTimer? = null

    /**
     * Built lazily; its OK button calls this dialog's dismiss, which also cancels the timer.
     */
    private val stopDialog by lazy {
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setMessage(R.string.boxo_stop_loading_dialog_msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> dismiss() }
            .create()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.boxo_loading_dialog, null)
        setCancelable(false)
        setView(view)
        window?.decorView?.setBackgroundResource(android.R.color.transparent)
    }

    fun show(visible: Boolean) {
        if (visible) show() else dismiss()
    }

    override fun show() {
        super.show()
        // Cancels any earlier timer so repeated show calls never leave two timers running.
        timer?.cancel()
        // After 30 seconds of loading, offer the user a way to stop waiting
        timer = object : CountDownTimer(30_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Any exception from showing the stop dialog is swallowed.
                runCatching { stopDialog.show() }
            }
        }.also { it.start() }
    }

    override fun dismiss() {
        // All three steps share one runCatching, so an exception in one skips the steps after it.
        runCatching {
            timer?.cancel()
            stopDialog.dismiss()
            super.dismiss()
        }
    }
}
