package app.stamps

import app.signing.JsonUtils.writeJsonMap
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal abstract class ListStampProvider : Stamp() {

    /**
     * Maps are written in list order. An empty list writes only beginArray() and endArray().
     */
    override fun writeJson(moshi: Moshi, writer: JsonWriter) {
        val list = collectList()
        writer.beginArray()
        for (map in list) {
            writeJsonMap(moshi, writer, map)
        }
        writer.endArray()
    }

    abstract fun collectList(): List<Map<String, Any?>>
}
