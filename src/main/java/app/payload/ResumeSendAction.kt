/*
 * Called when the referrer is ready; it waits for the global lifecycle before scheduling.
 */
package app.payload

class ResumeSendAction(private val poster: PostOffice) : () -> Unit {
    override fun invoke() {
        with(poster) {
            globalLifecycle.runWhenReady(ScheduleSendIfEnabled(this))
        }
    }
}
