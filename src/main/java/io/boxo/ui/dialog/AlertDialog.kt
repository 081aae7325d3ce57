/*
 * Shows an Alert as a non-cancelable dialog whose buttons are placed by position. One button goes
 * to the positive slot. Two go to negative and then positive. Three or more fill negative, neutral
 * and positive in order, and only the first three are shown. Each tap reports requestId together
 * with the tapped button's id. With no buttons, the dialog can be cancelled instead. After show(),
 * each button's text color comes from buttonColor, using the same position-to-slot mapping as the
 * builder.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import io.boxo.R
import io.boxo.js.params.Alert

internal fun Alert.show(context: Context, onClick: (requestId: String, buttonId: Int) -> Unit) {
    val destructiveColor =
        ContextCompat.getColor(context, R.color.boxo_alert_dialog_negative_button)
    val defaultColor = ContextCompat.getColor(context, R.color.boxo_alert_dialog_positive_button)
    val builder = AlertDialog.Builder(context).apply {
        // The default is that the user must pick a button. Only the zero-button case turns cancel
        // back on, because otherwise the dialog could not be closed.
        setCancelable(false)

        header?.let { setTitle(it) }
        message?.let { setMessage(it) }

        // For example, buttons [Delete, Keep] put Delete on the negative slot and Keep on the
        // positive slot, so the last button given always lands on the positive slot.
        when (buttons.size) {
            0 -> {
                setCancelable(true)
            }
            1 -> {
                val button0 = buttons.first()
                // These handlers don't dismiss the dialog themselves, because AlertDialog button
                // clicks dismiss it on their own.
                setPositiveButton(button0.text) { _, _ -> onClick(requestId, button0.id) }
            }
            2 -> {
                val button0 = buttons[0]
                setNegativeButton(button0.text) { _, _ ->
                    onClick(
                        requestId,
                        button0.id
                    )
                }
                val button1 = buttons[1]
                setPositiveButton(button1.text) { _, _ -> onClick(requestId, button1.id) }
            }
            else -> {
                val button0 = buttons[0]
                setNegativeButton(button0.text) { _, _ ->
                    onClick(
                        requestId,
                        button0.id
                    )
                }
                val button1 = buttons[1]
                setNeutralButton(button1.text) { _, _ ->
                    onClick(
                        requestId,
                        button1.id
                    )
                }
                val button2 = buttons[2]
                setPositiveButton(button2.text) { _, _ ->
                    onClick(
                        requestId,
                        button2.id
                    )
                }
            }
        }
    }

    // Buttons can only be fetched from the shown dialog. This `when` must keep the same size cases
    // and slot order as the builder above, or a color would land on a different button than the
    // one it was computed for.
    builder.show().apply {
        when (buttons.size) {
            // With no buttons, nothing is colored.
            0 -> {}
            1 -> {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    buttonColor(
                        buttons[0],
                        destructiveColor,
                        defaultColor
                    )
                )
            }
            2 -> {
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    buttonColor(
                        buttons[0],
                        destructiveColor,
                        defaultColor
                    )
                )
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    buttonColor(buttons[1], destructiveColor, defaultColor)
                )
            }
            else -> {
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    buttonColor(buttons[0], destructiveColor, defaultColor)
                )
                getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                    buttonColor(buttons[1], destructiveColor, defaultColor)
                )
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    buttonColor(
                        buttons[2],
                        destructiveColor,
                        defaultColor
                    )
                )
            }
        }
    }
}

/**
 * Returns destructiveColor for role "destructive" and defaultColor for any other role. For
 * example, a "cancel" button still gets the positive-button color.
 */
private fun buttonColor(item: Alert.Item, destructiveColor: Int, defaultColor: Int): Int {
    return if (item.role == "destructive") {
        destructiveColor
    } else {
        defaultColor
    }
}
