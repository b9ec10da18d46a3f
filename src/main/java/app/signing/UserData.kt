package app.signing

class UserData {
    var primaryId: String = ""
    var secondaryId: String = ""
    var enabled: Boolean = true
    var attributes = mutableMapOf<String, String>()
    /**
     * When disabled, f is skipped and null is returned.
     */
    fun runIfEnabled(f: () -> Any?): Any? {
        return if (enabled) f() else null
    }
}
