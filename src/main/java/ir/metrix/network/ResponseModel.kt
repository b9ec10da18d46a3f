package ir.metrix.network

/** The server's answer to a parcel: the user id it keeps for this install. */
class ResponseModel(val userId: String?)
