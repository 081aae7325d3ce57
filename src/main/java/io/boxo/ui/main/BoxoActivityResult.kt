package io.boxo.ui.main

import android.content.Intent

/** Receiver of activity results */
interface BoxoActivityResult {

    /** Handle an activity result */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
