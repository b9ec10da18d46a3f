/*
 * A Retrofit callback for requests without a body, whose useful answer is a single response
 * header.
 */
package app.deviceinfo

import logging.LoggerHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the value of [header] in a response to [onHeader]; a response without it, or a failed
 * call, is logged with [data].
 */
class HeaderErrorHandler(
    private val header: String,
    private val data: Array<Pair<String, Any?>>,
    private val onHeader: (String) -> Unit,
) : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // let(onHeader) yields Unit, never null, so the error branch runs only when the header is
        // missing; a response of any status code that carries the header reaches onHeader.
        response.headers()[header]?.let(onHeader) ?: LoggerHolder.logger.error(
            "Network", "Response has no $header header", "Code" to response.code(), *data
        )
    }

    override fun onFailure(call: Call<Void>, error: Throwable) {
        LoggerHolder.logger.error("Network", "Request failed", error, *data)
    }
}
