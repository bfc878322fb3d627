/*
 * Calls the web view's onPageFinished handler each time it is invoked.
 */
package nl.selsaren.optoutadvertising.sdk.webview

internal class OptOutBridgeWebViewOptOutWebViewClientClosure2x3(private val webView: OptOutBridgeWebView) : () -> Unit {
    override operator fun invoke() = webView.onPageFinished()
}
