/*
 * Passes a clicked URL to the web view's onContentClicked handler.
 */
package nl.selsaren.optoutadvertising.sdk.webview

internal class OptOutBridgeWebViewOptOutWebViewClientClosure2x2(private val webView: OptOutBridgeWebView) : (String) -> Unit {
    override operator fun invoke(content: String) = webView.onContentClicked(content)
}
