package app.signing

/**
 * The listener interface for receiving user id events.
 * The class that is interested in processing a user id event implements this interface,
 * and the object created with that class is registered through `setUserIdListener`.
 * When the user id event occurs, that object's appropriate
 * method is invoked.
 */
interface UserIdListener {
    /**
     * Called with the user id once it is received.
     *
     * @param id:a string parameter containing unique id
     */
    fun onUserIdReceived(id: String)
}
