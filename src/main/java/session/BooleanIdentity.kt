/*
 * Returns its argument unchanged; as a filter in SessionFlow it lets only true (resumed) values
 * through.
 */
package session

internal object BooleanIdentity : (Boolean) -> Boolean {
    override fun invoke(b: Boolean) = b
}
