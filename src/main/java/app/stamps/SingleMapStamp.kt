/*
 * Serializes a fresh collectMap result on every writeJson call, with no caching.
 */
package app.stamps

import app.signing.JsonUtils.writeJsonMap
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal abstract class SingleMapStamp : MapStamp() {

    override fun writeJson(moshi: Moshi, writer: JsonWriter) {
        writeJsonMap(moshi, writer, collectMap())
    }
}
