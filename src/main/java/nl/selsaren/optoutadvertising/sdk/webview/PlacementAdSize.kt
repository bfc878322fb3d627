/*
 * Ad size paired with a flag saying whether the page should be scaled.
 */
package nl.selsaren.optoutadvertising.sdk.webview

data class PlacementAdSize(
    val size: AdSize,
    val noScaling: Boolean
)
