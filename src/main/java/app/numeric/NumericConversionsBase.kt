/*
 * Narrowing conversions: Long to Int keeps the low 32 bits, so 4294967297 gives 1; floating values
 * truncate toward zero and clamp to the range, with NaN giving 0.
 */
package app.numeric

internal open class NumericConversionsBase {
    companion object {
        fun longToInt(value: Long): Int = value.toInt()

        fun doubleToInt(value: Double): Int = value.toInt()

        fun floatToInt(value: Float): Int = value.toInt()

        fun doubleToLong(value: Double): Long = value.toLong()
    }
}
