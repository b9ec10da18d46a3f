/*
 * Carries a message plus key-value pairs in the same shape as the Logger's data.
 */
package ir.metrix.session

import ir.metrix.internal.MetrixException

class SessionException(message: String, vararg val pairs: Pair<String, Any?>) : MetrixException(message)
