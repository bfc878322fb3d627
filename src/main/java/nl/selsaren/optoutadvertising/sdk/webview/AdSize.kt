/*
 * Width and height of an ad, as given with its ad data.
 */
package nl.selsaren.optoutadvertising.sdk.webview

data class AdSize(val width: Int, val height: Int)
