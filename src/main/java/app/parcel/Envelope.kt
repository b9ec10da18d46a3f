/*
 * Serializes a parcel with Moshi. The Adapter writes the enclosing JSON object and delegates the
 * fields to writeJson, which a subclass can override to add its own fields inside the same object.
 * Parcels are only ever written, and reading one always throws.
 */
package app.parcel

import app.payload.EventEnvelope
import app.signing.JsonUtils
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The parcel the SDK posts: a header (app id, user id, store name, tracker token) and its events.
 */
open class Envelope(private val header: Map<String, Any?>, val events: List<EventEnvelope>) {
    fun header() = header

    fun body() = events

    /** Writes this parcel's fields; the adapter opens and closes the object around them. */
    open fun writeJson(moshi: Moshi, writer: JsonWriter) {
        writer.name("header")
        JsonUtils.writeJsonMap(moshi, writer, header)
        writer.name("events")
        // Needs a Moshi that can adapt EventEnvelope; moshi.adapter throws when no adapter for it
        // is registered.
        moshi.adapter<List<EventEnvelope>>(Types.newParameterizedType(List::class.java, EventEnvelope::class.java))
            .toJson(writer, events)
    }

    class Adapter(private val moshi: Moshi) : JsonAdapter<Envelope>() {
        override fun toJson(writer: JsonWriter, value: Envelope?) {
            if (value == null) {
                writer.nullValue()
                return
            }
            writer.beginObject()
            value.writeJson(moshi, writer)
            writer.endObject()
        }

        override fun fromJson(reader: JsonReader): Envelope =
            throw UnsupportedOperationException("Parcels are only written")
    }
}
