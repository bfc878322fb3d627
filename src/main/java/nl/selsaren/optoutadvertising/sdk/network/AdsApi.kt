package nl.selsaren.optoutadvertising.sdk.network

import androidx.annotation.WorkerThread

/**
 * A JSON array with no elements returns an empty list rather than throwing.
 */
internal interface AdsApi {

    /**
     * Throws on an empty response or invalid response data
     */
    @WorkerThread
    fun getAds(adRequest: AdRequestDto): List<AdResponse>
}
