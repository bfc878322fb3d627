/*
 * Callback that receives either the loaded ad response or the failure from a load.
 */
package nl.selsaren.optoutadvertising.sdk

import nl.selsaren.optoutadvertising.sdk.network.AdResponse

interface AdResultHandler {

    fun onSuccess(adResponse: AdResponse)

    fun onFailure(exception: Throwable)
}
