/*
 * MRAID ad states; rawValue is the text getState_2 returns to JavaScript.
 */
package nl.selsaren.optoutadvertising.sdk.webview.mraid

enum class MraidState(val rawValue: String) {
    LOADING("loading"),
    DEFAULT("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden")
}
