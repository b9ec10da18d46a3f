/*
 * Rebuilds an envelope from another envelope's header and body and adds stamps to its JSON output:
 * the envelope's own fields are written first, then each stamp is written in list order.
 */
package app.payload

import app.parcel.Envelope
import app.stamps.Stamp
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class StampedPayload(
    parcel: Envelope,
    val stamps: List<Stamp>
) : Envelope(parcel.header(), parcel.body()) {

    override fun writeJson(moshi: Moshi, writer: JsonWriter) {
        super.writeJson(moshi, writer)
        // Stamps go into one object, keyed by stamp name
        writer.name("metaData")
        writer.beginObject()
        stamps.forEach { stamp ->
            writer.name(stamp.type.stampName)
            stamp.writeJson(moshi, writer)
        }
        writer.endObject()
    }
}
