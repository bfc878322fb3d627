/*
 * Names MRAID events; rawValue is the key used to look up registered listener strings.
 */
package nl.selsaren.optoutadvertising.sdk.webview.mraid

enum class MraidEvents(val rawValue: String) {
    ViewableChange("viewableChange")
}
