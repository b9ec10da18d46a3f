/*
 * Blocking helper that turns a Retrofit call into exactly one success or error callback; Android
 * does not allow the call on the main thread, so run it elsewhere.
 */
package network

import retrofit2.Call
import retrofit2.HttpException

/**
 * Runs [call] on this thread and hands its body to [onSuccess], or the failure, an error status
 * included, to [onError].
 */
fun <T> executeCall(call: Call<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
    val body = try {
        val response = call.execute()
        if (!response.isSuccessful) throw HttpException(response)
        response.body() ?: throw IllegalStateException("Empty response body")
    } catch (e: Exception) {
        onError(e)
        return
    }
    // Runs outside the try, so an exception thrown by onSuccess is not reported as a call failure.
    onSuccess(body)
}
