package app.signing

class DeeplinkListenerAction(
    private val listener: DeeplinkLauncher?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Setting attribution change listener failed")?.deeplinkManager()?.apply {
            deeplinkLauncher = listener
            // The launcher is replaced even by null. A stored deeplink may then be handed over at
            // once, under the conditions below.
            deeplink?.let {
                /**
                 * Only launch a deferred deeplink once, in the first session, if it has not been launched before
                 **/
                if (!deferredDeeplinkLaunched
                    && sessionIdProvider.isFirstSession
                    && deeplinkReceived
                ) {
                    handleDeeplink(it)
                }
            }
        }
    }
}
