/*
 * Sends SDK events to a remote endpoint in the background. Each logEvent call starts its own
 * thread, which encodes the event as URL parameters and issues the request. The response and any
 * exception are discarded, so callers never see whether the send succeeded.
 */
package nl.selsaren.optoutadvertising.sdk.events

import androidx.annotation.WorkerThread

import nl.selsaren.optoutadvertising.sdk.network.Endpoint
import nl.selsaren.optoutadvertising.sdk.network.NetworkDataRequester
import nl.selsaren.optoutadvertising.sdk.network.UrlBuilder

class EventLogger(private val networkDataRequester: NetworkDataRequester) {

    fun logEvent(type: EventType, message: String) {
        Thread {
            // The message always goes under the "error" key whatever the type. The type goes under
            // "type" as its raw value, so ERROR gives type=error.
            val params = mapOf(
                "type" to type.raw,
                "error" to message
            )
            sendEventToRemote(params)
        }.start()
    }

    @WorkerThread
    private fun sendEventToRemote(params: Map<String, String>) {
        try {
            makeNetworkCall(params)
        } catch (e: Exception){
            // Failures to send the event are ignored
        }
    }

    @WorkerThread
    private fun makeNetworkCall(params: Map<String, String>): String? {
        val url = UrlBuilder.buildUrl(Endpoint.Event, params)
        return networkDataRequester.requestData(url)
    }

}
