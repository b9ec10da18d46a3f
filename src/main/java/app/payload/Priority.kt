package app.payload

import com.squareup.moshi.Json

/**
 * Different priority values for how to save or upload an event message
 */
enum class Priority {
    @Json(name = "whenever") WHENEVER,

    /**
     * BUFFER matches neither send filter in PostOffice, so it triggers no send by itself.
     */
    @Json(name = "buffer") BUFFER,

    // immediately upload the event
    @Json(name = "immediate") IMMEDIATE
}
