package app.stamps

import app.signing.writeJsonMap
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal abstract class ListStampProvider : Stamp() {

    /**
     * Maps are written in list order. An empty list writes only c() and g().
     */
    override fun writeJson(moshi: Moshi, writer: JsonWriter) {
        val list = collectList()
        writer.c()
        for (map in list) {
            writeJsonMap(moshi, writer, map)
        }
        writer.g()
    }

    abstract fun collectList(): List<Map<String, Any?>>
}
