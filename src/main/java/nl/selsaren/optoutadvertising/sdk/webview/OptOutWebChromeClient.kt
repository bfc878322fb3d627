/*
 * Sends console messages of ERROR level to the given callback; returning true marks every console
 * message as handled, including those not passed on.
 */
package nl.selsaren.optoutadvertising.sdk.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class OptOutWebChromeClient(
    private val doOnError: (consoleMessage: String) -> Unit,
) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            if (it.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                doOnError(it.message())
            }
        }

        return true
    }
}
