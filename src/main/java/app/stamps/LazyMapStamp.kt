/*
 * Serializes the map from collectMap, which is built on the first writeJson and cached in
 * lazyData, so later writes reuse it unchanged.
 */
package app.stamps

import app.signing.JsonUtils.writeJsonMap
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal abstract class LazyMapStamp : MapStamp() {

    private val lazyData = lazy { collectMap() }

    override fun writeJson(moshi: Moshi, writer: JsonWriter) {
        writeJsonMap(moshi, writer, lazyData.value)
    }
}
