/*
 * Exception type that carries only a message string.
 */
package nl.selsaren.optoutadvertising.sdk.webview.mraid

class MraidException(message: String) : Exception(message)
