/*
 * Reads device facts on each call from Build, the current display metrics and the file system;
 * text values pass through sanitize.
 */
package device

import android.content.Context
import android.graphics.Point
import android.os.Build
import utils.sanitize
import java.io.File

/**
 * The device's hardware and system details.
 */
class HardwareInfo(private val context: Context) {
    fun osVersionName() = Build.VERSION.RELEASE.sanitize()

    fun osVersion() = Build.VERSION.SDK_INT

    fun model() = Build.MODEL.sanitize()

    fun brand() = Build.BRAND.sanitize()

    fun manufacturer() = Build.MANUFACTURER.sanitize()

    /**
     * The first supported ABI is the device's preferred one; an empty array passes null to
     * sanitize.
     */
    fun cpuAbi() = Build.SUPPORTED_ABIS.firstOrNull().sanitize()

    /** True when an su binary is found in one of the usual places. */
    fun rooted() = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }

    /**
     * Display metrics follow the current configuration, so width and height swap when the
     * orientation changes.
     */
    fun screenSize() = context.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    fun densityDpi() = context.resources.displayMetrics.densityDpi

    /**
     * Buckets the dpi: 160 gives mdpi, 420 gives xxhdpi, and anything above 480, or below 0, gives
     * xxxhdpi.
     */
    fun densityBucket() = when (densityDpi()) {
        in 0..120 -> "ldpi"
        in 121..160 -> "mdpi"
        in 161..240 -> "hdpi"
        in 241..320 -> "xhdpi"
        in 321..480 -> "xxhdpi"
        else -> "xxxhdpi"
    }
}
