// Stand-in for Play's install-referrer client, a device service. It answers only with a referrer
// that the example's or a test's own call set through setDeviceReferrer; otherwise it answers as
// a device without the service (FEATURE_NOT_SUPPORTED).
package com.android.installreferrer.api

import android.content.Context

class InstallReferrerClient private constructor() {
    private var connected = false

    /**
     * Calls the listener synchronously on the caller's thread, unlike the Play library, which
     * calls back only after binding its service; the disconnect callback never fires here.
     */
    fun startConnection(listener: InstallReferrerStateListener) {
        connected = deviceReferrer != null
        listener.onInstallReferrerSetupFinished(
            if (connected) InstallReferrerResponse.OK else InstallReferrerResponse.FEATURE_NOT_SUPPORTED
        )
    }

    val installReferrer: ReferrerDetails
        get() {
            check(connected) { "Service not connected" }
            return deviceReferrer!!
        }

    fun endConnection() {
        connected = false
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    object InstallReferrerResponse {
        const val OK = 0
        const val FEATURE_NOT_SUPPORTED = 2
    }

    companion object {
        @Volatile
        private var deviceReferrer: ReferrerDetails? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Sets what this device's store answers; null makes it a device without the service. */
        @JvmStatic
        fun setDeviceReferrer(details: ReferrerDetails?) {
            deviceReferrer = details
        }
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(val installReferrer: String)
