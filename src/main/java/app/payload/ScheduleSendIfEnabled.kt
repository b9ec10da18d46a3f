/*
 * Enqueues the send work only when the server config has sending enabled; otherwise it does
 * nothing.
 */
package app.payload

class ScheduleSendIfEnabled(private val poster: PostOffice) : () -> Unit {
    override fun invoke() {
        with(poster) {
            if (serverConfig.config.sendingEnabled) {
                enqueueSendWork()
            }
        }
    }
}
