package nl.selsaren.optoutadvertising.sdk.repository

import android.location.Location

import androidx.annotation.WorkerThread

import kotlinx.coroutines.CoroutineScope

import nl.selsaren.optoutadvertising.sdk.OptOutAdvertising
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.data.AdsCache
import nl.selsaren.optoutadvertising.sdk.data.RejectionsDao
import nl.selsaren.optoutadvertising.sdk.model.DeviceInfo
import nl.selsaren.optoutadvertising.sdk.model.Rejections
import nl.selsaren.optoutadvertising.sdk.network.AdResponse
import nl.selsaren.optoutadvertising.sdk.network.AdsApi

/**
 * Implementation of the [AdsRepository]
 *
 * [publisherId] id of the publisher
 * [adsCache] cache that provides the ad responses
 * [adsApi] endpoints representation
 * [rejectionsDao] object offering access to the rejections
 */
internal class AdsRepositoryImpl(
    private val publisherId: String = OptOutAdvertising.publisherId,
    private val adsCache: AdsCache,
    private val adsApi: AdsApi,
    private val rejectionsDao: RejectionsDao
) : AdsRepository {

    /**
     * @param adSlot slot the ad is requested for.
     * @param deviceInfo information of the device that will display the ad.
     * @param tcfString corresponds to IAB (The Interactive Advertising Bureau) consent string.
     * @param isGdprRequired corresponds to IAB gdpr indicator.
     * @param location if not null, the device's gps location of this device.
     *
     * @return [AdResponse] for the requested slot, or null
     */
    @WorkerThread
    override suspend fun getAd(
        adSlot: AdSlot,
        deviceInfo: DeviceInfo,
        isGdprRequired: Boolean,
        tcfString: String,
        location: Location?,
        coroutineScope: CoroutineScope
    ): AdResponse? {
        // Rejections are read from rejectionsDao when the call is made and captured in the request
        // parameters, so replacing them afterwards does not change this request. Whether a cached
        // response is reused or adsApi is called is left to adsCache.
        return adsCache.getAdResponse(adSlot, adsApi, AdRequestParameters(adSlot, deviceInfo, isGdprRequired, tcfString, location, rejectionsDao.rejections), coroutineScope)
    }


    /**
     * @param rejections [Rejections]
     */
    override fun setRejections(rejections: Rejections) {
        // Only getAd calls made after this see the new value; parameters already built keep the
        // previous one.
        rejectionsDao.rejections = rejections
    }

}
