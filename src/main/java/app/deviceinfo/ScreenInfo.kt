/*
 * Holds a display's size and density details; toMap writes each value under its property name and
 * keeps the keys whose value is null.
 */
package app.deviceinfo

class ScreenInfo(
    val screenSizeWidthGroup: Int?,
    val widthPixels: Int,
    val heightPixels: Int,
    val densityDpi: Int,
    val densityBucket: String,
    val dialLength: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "screenSizeWidthGroup" to screenSizeWidthGroup,
        "widthPixels" to widthPixels,
        "heightPixels" to heightPixels,
        "densityDpi" to densityDpi,
        "densityBucket" to densityBucket,
        "dialLength" to dialLength,
    )
}
