/*
 * A deferred ad load, run once the ad should be shown.
 */
package nl.selsaren.optoutadvertising.sdk.webview

interface FutureAdLoad {
    fun loadAd()
}
