/*
 * Ad categories to reject, holding a single gambling flag here.
 */
package nl.selsaren.optoutadvertising.sdk.model

data class Rejections(
    val gambling: Boolean
)
