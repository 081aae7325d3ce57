package io.boxo.utils.extensions

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until OkHttp answers; the caller owns the Response and must close it.
 */
suspend fun Call.await(): Response {
    // OkHttp calls exactly one of the two callbacks, on its own thread, so the continuation is
    // resumed at most once.
    return suspendCancellableCoroutine { continuation ->
        val callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation is closed, as no caller will get it.
                continuation.resume(response) { response.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Don't bother with resuming the continuation if it is already cancelled.
                if (continuation.isCancelled) return
                // The IOException that OkHttp reports for a call cancelled below lands here, after
                // the check above has already seen the cancellation.
                continuation.resumeWithException(e)
            }
        }

        // The call starts before the cancellation handler is set; a handler added to an already
        // cancelled continuation runs at once, so the call is still cancelled.
        enqueue(callback)

        // Coroutine cancellation also cancels the HTTP call; exceptions from cancel are swallowed
        // so cancellation always completes.
        continuation.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                // Ignore cancel exception
            }
        }
    }
}
