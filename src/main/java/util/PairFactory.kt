/*
 * Builds the key-value pairs that Logger and SessionException take.
 */
package util

object PairFactory {
    fun of(key: String, value: Any?): Pair<String, Any?> = key to value
}
