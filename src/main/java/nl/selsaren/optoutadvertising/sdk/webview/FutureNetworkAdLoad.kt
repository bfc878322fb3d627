/*
 * Deferred load of fetched ad data into an OptOutBridgeWebView; when run, it passes the ad HTML,
 * its size and its noScaling flag to loadHtml.
 */
package nl.selsaren.optoutadvertising.sdk.webview

import nl.selsaren.optoutadvertising.sdk.network.AdResponse

class FutureNetworkAdLoad internal constructor(
    private val webView: OptOutBridgeWebView,
    private val adData: AdResponse
) : FutureAdLoad {
    override fun loadAd() {
        // Cleared first, so this pending load cannot run a second time.
        webView.maybeFutureAdLoad = null

        webView.loadHtml(
            adData.ad,
            adData.width,
            adData.height,
            adData.optOutExt.noScaling,
        )
    }
}
