/*
 * Stores the user id persistently, announces each update on the lifecycle's userIdUpdated signal,
 * and passes the new id to a registered listener on the UI thread.
 */
package app.signing

import core.LegacySupport
import ir.metrix.internal.GlobalLifecycle
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.TaskRunner
import logging.LoggerHolder

class UserIdManager(
    val metrixLifecycle: GlobalLifecycle,
    val legacySupport: LegacySupport,
    metrixStorage: MetrixStorage
) {

    var userId: String by metrixStorage.persistedString("metrix_user_id", "")
        private set

    var listener: UserIdListener? = null

    fun updateUserId(newId: String?) {
        // A null id is ignored, leaving the stored id untouched and the listener uncalled.
        if (newId == null)
            return

        LoggerHolder.logger.debug("Event", "Updating userId", "New id" to newId)
        userId = newId

        metrixLifecycle.userIdUpdated.post()

        listener?.let {
            TaskRunner.runOnUi {
                it.onUserIdReceived(userId)
            }
        }

    }

}
