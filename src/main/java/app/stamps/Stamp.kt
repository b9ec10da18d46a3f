/*
 * Base for stamps, where each one names its EventDefinitionType and writes its own JSON value.
 */
package app.stamps

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal abstract class Stamp {
    abstract fun writeJson(moshi: Moshi, writer: JsonWriter)

    abstract val type: EventDefinitionType
}
