package nl.selsaren.optoutadvertising.sdk.repository

import android.location.Location

import androidx.annotation.WorkerThread

import kotlinx.coroutines.CoroutineScope

import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.model.DeviceInfo
import nl.selsaren.optoutadvertising.sdk.model.Rejections
import nl.selsaren.optoutadvertising.sdk.network.AdResponse

/**
 * Source of ads for a slot. getAd suspends, is meant for a worker thread, and returns null when no
 * ad is available. Rejections are not part of each request but are set separately.
 */
interface AdsRepository {

    /**
     * @param adSlot slot the ad is requested for.
     * @param deviceInfo information of the device that will display the ad.
     * @param tcfString corresponds to IAB (The Interactive Advertising Bureau) consent string.
     * @param isGdprRequired corresponds to IAB gdpr indicator.
     * @param location if not null, the device's gps location of this device.
     * @param coroutineScope parent's coroutine
     *
     * @return [AdResponse] for the requested slot, or null
     */
    @WorkerThread
    suspend fun getAd(
        adSlot: AdSlot,
        deviceInfo: DeviceInfo,
        isGdprRequired: Boolean,
        tcfString: String,
        location: Location?,
        coroutineScope: CoroutineScope
    ): AdResponse?

    fun setRejections(rejections: Rejections)
}
