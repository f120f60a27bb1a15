/*
 * Declares a single callback; both arguments are nullable, so implementers must handle a null id
 * and a null parameter.
 */
package listeners

/**
 * Host of a filter dialog: gets the picked index on apply, or -1 on clear.
 */
interface InsightsFilter {
    fun onFilterSelected(id: Int?, parameter: String?)
}
