/*
 * Collects the device stamp: OS, locale, hardware, identifier, advertising and screen values,
 * taken from helpers on the component found in ComponentRegistry and from Build and
 * Settings.Secure. Because it extends LazyMapStamp, the whole map is gathered once on the first
 * write and then reused. Pairs are added to a list and turned into a map that keeps the order in
 * which they were added. The IMEI read and the content-provider read catch any Throwable and yield
 * null instead of failing the whole stamp.
 */
package app.stamps

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.core.MetrixComponent
import app.deviceinfo.ScreenInfo
import utils.sanitize
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry
import java.util.Locale

internal object DeviceStampProvider : LazyMapStamp() {

    lateinit var metrix: MetrixComponent

    override fun collectMap(): Map<String, Any?> {
        this.metrix = ComponentRegistry.get(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")

        return buildList<Pair<String, Any?>> {
            val networkInfoCollector = metrix.networkInfoCollector()
            val hardwareInfo = metrix.hardwareInfo()
            val deviceIdentifierHub = metrix.deviceIdentifierHub()
            val userData = metrix.userData()

            add("os" to "android")
            add("osVersionName" to hardwareInfo.osVersionName())
            add("osVersion" to hardwareInfo.osVersion())
            add("deviceLang" to Locale.getDefault().displayLanguage.sanitize())
            // The IMEI is only read inside userData.runIfEnabled. Without the permission, with a
            // null TelephonyManager, or if the call throws, the lambda yields null.
            add("imei" to userData.runIfEnabled {
                // Reading the IMEI needs READ_PHONE_STATE; getImei is only there from API 26
                if (networkInfoCollector.context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            networkInfoCollector.telephonyManager?.imei
                        } else {
                            networkInfoCollector.telephonyManager?.deviceId
                        }
                    } catch (e: Throwable) {
                        null
                    }
                } else {
                    null
                }
            })
            // androidId and macAddress pass through the same runIfEnabled gate as imei, but the
            // advertising and OAID values do not.
            add("androidId" to userData.runIfEnabled {
                Settings.Secure.getString(deviceIdentifierHub.context.contentResolver, "android_id").sanitize()
            })
            // advertisingInfo may be null, and then both advertising keys are null.
            add("androidAdId" to deviceIdentifierHub.advertisingInfo?.adId())
            add("limitAdEnabled" to deviceIdentifierHub.advertisingInfo?.limitAdEnabled())
            add("oaid" to deviceIdentifierHub.state.oaid)
            add("limitedOaid" to deviceIdentifierHub.state.limitedOaid)
            // Reads the aid column of the first row from an external content provider. A null
            // cursor, an empty cursor or any exception all give null, and the cursor is closed on
            // both row branches.
            add("facebookAttributionId" to try {
                val cursor = deviceIdentifierHub.context.contentResolver.query(
                    Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                    arrayOf("aid"), null, null, null
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val attributionId = cursor.getString(cursor.getColumnIndex("aid"))
                        cursor.close()
                        attributionId.sanitize()
                    } else {
                        cursor.close()
                        null
                    }
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            })
            val manufacturer = Build.MANUFACTURER
            // Both vendor keys are read only when Build.MANUFACTURER exactly matches the
            // case-sensitive literal below; every other device gets null for both.
            add(
                "amazonAdvertisingId" to
                    if ("Amazon" == manufacturer) {
                        Settings.Secure.getString(deviceIdentifierHub.context.contentResolver, "advertising_id").sanitize()
                    } else {
                        null
                    }
            )
            add(
                "amazonLimit" to
                    if ("Amazon" == manufacturer) {
                        // getInt returns the supplied default of 2 when the setting is absent.
                        Settings.Secure.getInt(deviceIdentifierHub.context.contentResolver, "limit_ad_tracking", 2)
                    } else {
                        null
                    }
            )
            add("model" to hardwareInfo.model())
            add("brand" to hardwareInfo.brand())
            add("manufacturer" to hardwareInfo.manufacturer())
            add("board" to Build.BOARD.sanitize())
            add("product" to Build.PRODUCT.sanitize())
            add("designName" to Build.DEVICE.sanitize())
            add("displayName" to Build.DISPLAY.sanitize())
            add("bootloaderVersion" to Build.BOOTLOADER.sanitize())
            add("cpuAbi" to hardwareInfo.cpuAbi())
            add("macAddress" to userData.runIfEnabled { networkInfoCollector.getWifiMacAddress() })
            add("rooted" to hardwareInfo.rooted())
            val screenSize = networkInfoCollector.deviceInfoHelper.screenSize()
            val screenLayout = networkInfoCollector.context.resources.configuration.screenLayout
            // Masks screenLayout into two independent fields. For example, 0x23 and 0x0F = 3
            // (SIZE_LARGE) gives 3, and 0x23 and 0x30 = 0x20 (LONG_YES) gives "long". Undefined or
            // unlisted values map to null.
            val screenSizeByGroup = when (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
                Configuration.SCREENLAYOUT_SIZE_SMALL -> 1
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
                else -> null
            }
            val longGroup = when (screenLayout and Configuration.SCREENLAYOUT_LONG_MASK) {
                Configuration.SCREENLAYOUT_LONG_YES -> "long"
                Configuration.SCREENLAYOUT_LONG_NO -> "normal"
                else -> null
            }
            // The screen entry is a nested map from ScreenInfo.toMap() that combines these groups
            // with the pixel size and density from deviceInfoHelper.
            add(
                "screen" to ScreenInfo(
                    screenSizeWidthGroup = screenSizeByGroup,
                    widthPixels = screenSize.x,
                    heightPixels = screenSize.y,
                    densityDpi = networkInfoCollector.deviceInfoHelper.densityDpi(),
                    densityBucket = networkInfoCollector.deviceInfoHelper.densityBucket(),
                    dialLength = longGroup
                ).toMap()
            )
        }.toMap()
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.DEVICE_INFO_STAMP
}
