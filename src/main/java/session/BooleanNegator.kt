/*
 * Negates its argument; as a filter in SessionFlow it lets only false (paused) values through.
 */
package session

internal object BooleanNegator : (Boolean) -> Boolean {
    override fun invoke(b: Boolean) = !b
}
