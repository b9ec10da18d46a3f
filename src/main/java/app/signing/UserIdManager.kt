package app.signing

import core.LegacySupport
import core.SdkLifecycle
import ir.metrix.internal.PersistentStorage
import ir.metrix.internal.TaskRunner
import logging.LoggerHolder

class UserIdManager(
    val metrixLifecycle: SdkLifecycle,
    val legacySupport: LegacySupport,
    metrixStorage: PersistentStorage
) {

    /**
     * Persisted under "metrix_user_id"; reads as an empty string until an id is stored.
     */
    var userId: String by metrixStorage.storedString("metrix_user_id", "")
        private set

    var listener: UserIdListener? = null

    fun updateUserId(newId: String?) {
        // A null id is ignored and leaves the stored id unchanged.
        if (newId == null)
            return

        LoggerHolder.logger.debug("Event", "Updating userId", "New id" to newId)
        userId = newId

        metrixLifecycle.userIdUpdated.post()

        // The listener runs later on the UI thread and reads the stored id at that time.
        listener?.let {
            TaskRunner.runOnUi {
                it.onUserIdReceived(userId)
            }
        }

    }

}
