/*
 * Stamps each serialization with Clock.now(), which is read anew on every writeJson because this
 * extends SingleMapStamp.
 */
package app.stamps

import ir.metrix.internal.utils.common.Clock

internal object ConfigStampProvider : SingleMapStamp() {

    override fun collectMap(): Map<String, Any?> {
        return mapOf(
            "timestamp" to Clock.now()
        )
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.CONFIG_STAMP
}
