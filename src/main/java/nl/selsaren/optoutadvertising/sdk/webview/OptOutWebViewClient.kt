/*
 * Passes WebView events to functions given by OptOutBridgeWebView. The start of a page load calls
 * doOnPageLoad and the end calls doOnPageFinish, both after the base behaviour. Any navigation
 * goes to onContentClicked, and requests under /assets/ are served from app assets.
 */
package nl.selsaren.optoutadvertising.sdk.webview

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

class OptOutWebViewClient(
    context: Context,
    private val doOnPageFinish: () -> Unit,
    private val onContentClicked: (url: String) -> Unit,
    private val doOnPageLoad: () -> Unit,
) : WebViewClient() {

    /**
     * Only URLs on the loader's default host with the /assets/ path are served; any other request
     * gets null from the loader.
     */
    private val webViewAssetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()


    // Every navigation is handed to onContentClicked instead of being loaded in this view
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        onContentClicked(request.url.toString())

        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        doOnPageLoad()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        doOnPageFinish()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // A null response leaves the WebView to load the request itself.
        val response = webViewAssetLoader.shouldInterceptRequest(request.url)

        // Serve JavaScript assets with the JavaScript MIME type
        if (request.url.toString().endsWith("js") && response != null) {
            response.mimeType = "text/javascript"
        }

        return response
    }
}
