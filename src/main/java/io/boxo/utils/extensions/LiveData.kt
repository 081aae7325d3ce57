/*
 * Casts to MutableLiveData; throws ClassCastException if the instance isn't one.
 */
package io.boxo.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

fun <T> LiveData<T>.mutable() = this as MutableLiveData<T>
