/*
 * Offers a bottom-sheet choice between camera and file as an image source, using the
 * boxo_dialog_file_type layout. The host sets three lambdas that default to no-ops. A choice runs
 * its callback and then dismisses the sheet, while cancelling it runs onDismiss. As with the
 * context menu, the window is made edge to edge when shown.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.toPx
import io.boxo.utils.extensions.setMarginBottom

internal class ImageTypeDialog: BottomSheetDialogFragment(R.layout.boxo_dialog_file_type) {
    private val camera: View by bindView(R.id.camera)
    private val file: View by bindView(R.id.file)

    var onCameraClick: () -> Unit = {}
    var onFileClick: () -> Unit = {}
    var onDismiss: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener {
                window?.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    WindowCompat.setDecorFitsSystemWindows(this, false)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The margin goes on the camera view so it sits above the navigation bar once the window
        // extends under it.
        camera.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        camera.setOnClickListener {
            onCameraClick()
            // dismiss() does not fire the cancel listener, so onDismiss runs only when the sheet
            // is cancelled without a choice.
            dismiss()
        }

        file.setOnClickListener {
            onFileClick()
            dismiss()
        }

        dialog?.setOnCancelListener { onDismiss() }
    }
}
