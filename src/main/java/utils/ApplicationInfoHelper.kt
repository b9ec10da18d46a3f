/*
 * Reads the host package's PackageInfo into an Info value, or gives null when the package is not
 * found.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The host app's own package details.
 */
class ApplicationInfoHelper(private val context: Context) {

    /**
     * Gives 0 when packageInfo is null.
     */
    fun versionCode(): Long = packageInfo()?.versionCode ?: 0L

    fun packageInfo(): Info? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long version code is used; older releases widen the int one.
        Info(
            versionName = info.versionName,
            packageName = info.packageName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
            firstInstallTime = info.firstInstallTime,
            lastUpdateTime = info.lastUpdateTime,
            installer = context.packageManager.getInstallerPackageName(context.packageName)
        )
    } catch (e: PackageManager.NameNotFoundException) {
        // Only NameNotFoundException is caught, and the installer name may be null.
        null
    }

    /** firstInstallTime and lastUpdateTime are in milliseconds. */
    class Info(
        val versionName: String?,
        val packageName: String,
        val versionCode: Long,
        val firstInstallTime: Long,
        val lastUpdateTime: Long,
        val installer: String?,
    )
}
