/*
 * Open base for the SDK's exceptions; it carries only a message.
 */
package ir.metrix.internal

open class MetrixException(message: String) : Exception(message)
