package io.boxo.utils

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.LazyThreadSafetyMode

/**
 * Looks the view up in the fragment's view on first access, so it must be read after onCreateView.
 */
fun <ViewT : View> Fragment.bindView(@IdRes idRes: Int): Lazy<ViewT> {
    // NONE skips locking, so the first read must be on the main thread.
    return lazy(LazyThreadSafetyMode.NONE) { requireView().findViewById<ViewT>(idRes) }
}

/**
 * Opens the sheet fully expanded rather than peeking.
 */
fun BottomSheetDialogFragment.expanded() {
    (dialog as? BottomSheetDialog)?.behavior?.apply {
        // With skipCollapsed, dragging the sheet down dismisses it instead of stopping at the peek
        // height.
        skipCollapsed = true
        state = BottomSheetBehavior.STATE_EXPANDED
    }
}
