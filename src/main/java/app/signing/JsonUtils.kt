package app.signing

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.metrix.internal.utils.common.Time
import logging.LoggerHolder
import util.PairFactory

object JsonUtils {
    /**
     * [floorMod] function that can handle negative [dividend]s.
     */
    fun floorMod(dividend: Long, divisor: Int): Int {
        // Example: dividend -7, divisor 3 gives -7 % 3 = -1, then -1 + 3 = 2, then 2 % 3 = 2. A
        // plain % would give -1. The divisor must be nonzero.
        return ((dividend % divisor + divisor) % divisor).toInt()
    }
    /**
     * Recursively copies the map, copying nested maps the same way and dropping null values. */
    fun flattenMap(
        inputMap: Map<String, Any>
    ): Map<String, Any> {
        // LinkedHashMap keeps the input's key order in the copy.
        val result: MutableMap<String, Any> = LinkedHashMap()
        for ((key, value) in inputMap) {
            // Nested maps must have String keys. The cast is unchecked.
            if (value is Map<*, *>) {
                result[key] =
                    flattenMap(value as Map<String, Any>)
            } else if (value != null) { // Drop null values
                result[key] = value
            }
        }
        return result
    }

    /**
     * Write out the contents of a Map<String, Any> in JSON format.
     *
     * Handled types in map values are: String, Boolean, Number, [Time], Map<String, Any>.
     * Null values are dropped; values of other types are logged and skipped.
     *
     * @param writer JsonWriter for writing the JSON output
     * @param data Map you wish to write
     */
    fun writeJsonMap(
        moshi: Moshi,
        writer: JsonWriter,
        data: Map<String, Any?>
    ) {
        writer.beginObject()
        for ((key, value) in data) {
            if (value == null) {
                // Drop null values
            } else if ((value is String)
                || (value is Boolean)
                || (value is Number)
                || (value is Long)
                || (value is Double)
                || (value is Time)
                || (value is Map<*, *>)
            ) {
                // Nested maps are written recursively under their key, so any depth is supported.
                if (value is Map<*, *>) {
                    writer.name(key)
                    writeJsonMap(moshi, writer, value as Map<String, Any>)
                } else {
                    writer.name(key)
                    if (value is String) {
                        writer.value(value)
                    } else if (value is Boolean) {
                        writer.value(value)
                    } else if (value is Number) {
                        writer.value(value)
                    } else if (value is Long) {
                        writer.value(value)
                    } else if (value is Double) {
                        writer.value(value)
                    } else if (value is Time) {
                        // Time is written as the number returned by toMillis().
                        writer.value(value.toMillis())
                    }
                }
            } else {
                // Unsupported values such as lists are skipped with a warning. No key name has
                // been written for them, so the output stays valid and simply omits that key.
                LoggerHolder.logger.warn("Utils",
                    "Unhandled json type found in serializing",
                    PairFactory.of("key", key))
            }
        }
        writer.endObject()
    }
}
