/*
 * Shows an ActionSheet as a list dialog. The first item with role "destructive" becomes the
 * negative button, the first "cancel" item becomes the positive button, and the remaining items
 * become list rows. Every choice dismisses the dialog and reports the chosen item's id through
 * onClick. Button colors are set after show(), once the dialog's buttons exist.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import io.boxo.R
import io.boxo.js.params.ActionSheet

internal fun ActionSheet.show(context: Context, onClick: (id: Int) -> Unit) {
    AlertDialog.Builder(context).apply {
        setTitle(header)

        // This is a mutable copy so the button items can be removed, which keeps `which` aligned
        // with the rows. For example, [A(cancel), B, C] leaves [B, C], and which = 1 reports C.
        val items = list.toMutableList()

        items.find { it.role == "destructive" }?.let {
            items.remove(it)
            setNegativeButton(it.text) { dialog, _ ->
                dialog.dismiss()
                onClick(it.id)
            }
        }

        items.find { it.role == "cancel" }?.let {
            items.remove(it)
            setPositiveButton(it.text) { dialog, _ ->
                dialog.dismiss()
                onClick(it.id)
            }
        }

        // The selected item stays in the list. It is matched by id, so every row that shares its
        // id is drawn bold.
        val selected = items.find { it.role == "selected" }

        setItems(items.map {
            if (selected != null && it.id == selected.id) {
                SpannableString(it.text).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, it.text.length, 0)
                }
            } else it.text
        }.toTypedArray()) { dialog, which ->
            dialog.dismiss()
            onClick(items[which].id)
        }
    }.show().apply {
        getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.boxo_alert_dialog_negative_button
                )
            )
        getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.boxo_alert_dialog_positive_button
                )
            )
    }
}
