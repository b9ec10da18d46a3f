package app.signing

class UserData {
    var storeName: String = ""
    var trackerToken: String = ""
    var enabled: Boolean = true
    var attributes = mutableMapOf<String, String>()
    /**
     * When disabled, block is skipped and null is returned.
     */
    fun runIfEnabled(block: () -> Any?): Any? {
        return if (enabled) block() else null
    }
}
