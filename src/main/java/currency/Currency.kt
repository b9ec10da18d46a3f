/*
 * The three currencies a revenue amount can be tagged with.
 */
package currency

enum class Currency {
    IRR, USD, EUR
}
