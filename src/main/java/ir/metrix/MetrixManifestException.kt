/*
 * A MetrixException subtype that carries only a message.
 */
package ir.metrix

import ir.metrix.internal.MetrixException

class MetrixManifestException(message: String) : MetrixException(message)
