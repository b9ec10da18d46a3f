package app.signing

/**
 * Holds the current [UserData].
 **/
object UserInfoHolder {
    @JvmField
    var userInfo: UserData? = null
}
