package ir.metrix

/**
 * The app's signature from the manifest: its id and the four secret numbers computeHash uses.
 */
class SDKSignature(
    val secretId: Int,
    val info1: Long,
    val info2: Long,
    val info3: Long,
    val info4: Long,
)
