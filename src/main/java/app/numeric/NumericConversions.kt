/*
 * Gives Java callers static access, via @JvmStatic on the companion, to four narrowing
 * conversions; each function only forwards its argument to the same-named NumericConversionsBase
 * function and returns that result.
 */
package app.numeric

internal class NumericConversions : NumericConversionsBase() {
    companion object {
        @JvmStatic
        fun longToInt(value: Long): Int = NumericConversionsBase.longToInt(value)

        @JvmStatic
        fun doubleToInt(value: Double): Int = NumericConversionsBase.doubleToInt(value)

        @JvmStatic
        fun floatToInt(value: Float): Int = NumericConversionsBase.floatToInt(value)

        @JvmStatic
        fun doubleToLong(value: Double): Long = NumericConversionsBase.doubleToLong(value)
    }
}
