/*
 * Passes a console error message to the web view's logError method.
 */
package nl.selsaren.optoutadvertising.sdk.webview

internal class OptOutBridgeWebViewOptOutWebChromeClientClosure2x1(private val webView: OptOutBridgeWebView) : (String) -> Unit {
    override operator fun invoke(message: String) = webView.logError(message)
}
