/*
 * Builds the app-info stamp from the application info helper of the component held in
 * ComponentRegistry, and throws when the registry has none. Because it extends LazyMapStamp, the
 * map is gathered on the first write and reused after that, so later changes such as an app update
 * during the same process are not reflected.
 */
package app.stamps

import app.core.MetrixComponent
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry

internal object AppInfoStampProvider : LazyMapStamp() {

    lateinit var metrix: MetrixComponent

    override fun collectMap(): Map<String, Any?> {
        this.metrix = ComponentRegistry.get(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val applicationInfoHelper = this.metrix.applicationInfoHelper()
        val packageInfo = applicationInfoHelper.packageInfo()

        // When packageInfo() returns null, these keys stay in the map with null values, while
        // versionCode still comes from the helper itself.
        return mapOf(
            "versionCode" to applicationInfoHelper.versionCode(),
            "versionName" to packageInfo?.versionName,
            "packageName" to packageInfo?.packageName,
            "sdkVersion" to "1.5.1",
            "fit" to packageInfo?.firstInstallTime,
            "lut" to packageInfo?.lastUpdateTime,
            "engineName" to "unity",
            "installer" to packageInfo?.installer
        )
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.APP_INFO_STAMP
}
