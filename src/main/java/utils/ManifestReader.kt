/*
 * Reads the app's manifest meta-data once, on first use, and serves keys as text or booleans; a
 * missing bundle gives null or the caller's default.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the application's meta-data from its manifest.
 */
class ManifestReader(private val context: Context) {
    private val metaData by lazy {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    }

    /** A missing key gives null; a value that is not text is read as its text form. */
    fun getString(key: String): String? = metaData?.get(key)?.toString()

    fun getBoolean(key: String, default: Boolean) = metaData?.getBoolean(key, default) ?: default
}
