package nl.selsaren.optoutadvertising.sdk.data

import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import nl.selsaren.optoutadvertising.sdk.OptOutAdvertising
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.network.AdRequestDto
import nl.selsaren.optoutadvertising.sdk.network.AdResponse
import nl.selsaren.optoutadvertising.sdk.network.AdsApi
import nl.selsaren.optoutadvertising.sdk.repository.AdRequestParameters

/**
 * Keeps track of all the ads
 */

internal class AdsCache {
    /**
     * Holds the adslots that are ready to be requested
     */
    private var registeredAdSlots = mapOf<String, AdSlot>()
    /**
     * Guards the check-and-take of registeredAdSlots together with creating and taking deferreds,
     * so only one caller claims a batch.
     */
    private val registeredAdSlotsLock = Any()

    /**
     * Holds the responses that are received from the api
     */
    private val adsResponse = Collections.synchronizedMap(mutableMapOf<String, AdResponse>())

    /**
     * Holds the information of the adslots that wait for a response and the CompleatebleDeffered of those adslots to allow the deffred(awaitingAdResponse) to continue running when CompleteableDefined.complete is called
     */
    private val adSlotsAwaitingResponseCallback =
        Collections.synchronizedMap(mutableMapOf<String, CompletableDeferred<AdResponse?>>())

    /**
     * Contains a list of all know adslots
     */
    private val allAdSlots = Collections.synchronizedMap(mutableMapOf<String, AdSlot>())

    /**
     * Register an adslot that is ready to put in a request
     */
    fun registerAdSlots(slots: Collection<AdSlot>) {
        synchronized(registeredAdSlotsLock) {
            // Replaces any earlier registration rather than adding to it.
            registeredAdSlots = slots.associateBy { it.adSlot }

        }
    }

    /**
     * Get cached ad response
     */
    private fun getCachedAdResponse(adSlot: AdSlot): AdResponse? {
        // Removing means each cached response is handed out only once; the slot is also dropped
        // from the pending batch.
        return adsResponse.remove(adSlot.adSlot)?.also {
            synchronized(registeredAdSlotsLock) {
                registeredAdSlots = registeredAdSlots.filter { it.key != adSlot.adSlot }
            }
        }
    }

    /**
     * Updates all current loaded responses
     */
    private fun updateCachedResponses(responses: Map<String, AdResponse>) {
        adsResponse += responses
    }

    /**
     * Returns a deffered that will continue once the response of the request for this adslot is processed
     */
    private fun awaitingAdResponse(
        adSlot: AdSlot,
        adsapi: AdsApi,
        requestParameters: AdRequestParameters,
        coroutineScope: CoroutineScope
    ): Deferred<AdResponse?> = coroutineScope.async {

        var copyMap = mapOf<String, AdSlot>()  // Create empty copies, it needs copies of all synchronized maps
        var copyAwaitingResponseMap = mapOf<String, CompletableDeferred<AdResponse?>>()
        var deferredResponse: CompletableDeferred<AdResponse?>? = null

        synchronized(registeredAdSlotsLock) {
            if (registeredAdSlots.containsKey(adSlot.adSlot)) {
                //list of adsots which need to be requested
                copyMap = registeredAdSlots.toMap()
                // Every registered slot gets a fresh deferred; the allAdSlots lookup throws if a
                // slot was registered without addAdSlot.
                copyMap = copyMap.map {
                    // add a deferred response for every adslot that will be in the request. When every one is done they will be removed from the adSlotsAwaitingResponseCallback list
                    adSlotsAwaitingResponseCallback[it.key] =
                        CompletableDeferred<AdResponse?>()
                    it.key to allAdSlots[it.value.adSlot]!!
                }.toMap()
                // Snapshot taken after the deferreds exist, so the requester can still complete
                // its own deferred after it is removed below.
                copyAwaitingResponseMap = adSlotsAwaitingResponseCallback.toMap()
                //clear the map so that no new adslots are added
                registeredAdSlots = emptyMap()
            }
            // Takes this caller's deferred out of the map; a later caller for the same slot then
            // cannot wait on it.
            deferredResponse = adSlotsAwaitingResponseCallback.remove(adSlot.adSlot)

        }
        // Non-empty only for the caller that claimed the batch; every other caller waits or
        // requests alone.
        if (copyMap.isNotEmpty()) {

            //do request
            val req = buildRequest(
                copyMap.values,
                requestParameters
            )

            //get the repsonse
            val response = try {
                adsapi.getAds(req)
            } catch (e: Exception) {
                //the other adslots of this request fail as well, instead of waiting forever
                copyMap.keys.forEach { copyAwaitingResponseMap[it]?.completeExceptionally(e) }
                // Rethrown so this caller fails too; the waiting callers get the same exception
                // from await.
                throw e
            }
            //pass all responses to the deferreds that are waiting for a call, this also allows the current deffered to finish
            val mappedResponse = response.associateBy { adsResponse -> adsResponse.id }
            updateCachedResponses(mappedResponse)
            copyMap.forEach {
                val responseCallback = copyAwaitingResponseMap[it.key]!!


                if (mappedResponse.containsKey(it.key)) {
                    responseCallback.complete(mappedResponse[it.key])
                } else {
                    responseCallback.complete(null)
                }

            }
            //remove the deferred of this adslot
            adSlotsAwaitingResponseCallback.remove(adSlot.adSlot)

            return@async getCachedAdResponse(adSlot)
        } else {

            //this adslot is awaiting the result of another call

            //wait for response of other call to finish
            if (deferredResponse != null) {
                // Rethrows if the batch request failed; on success the result is read from the
                // cache, not from the deferred.
                deferredResponse!!.await()
                return@async getCachedAdResponse(adSlot)
            } else if (!adsResponse.containsKey(adSlot.adSlot)) {
                //do a new request since there are currently no other calls made

                val req =
                    buildRequest(listOf(allAdSlots[adSlot.adSlot]!!), requestParameters)

                //get the response
                val ads = adsapi.getAds(req)
                // This response is returned directly and never cached; it is matched on adSlot
                // rather than id.
                return@async ads.find { it.adSlot == adSlot.adSlot }
            } else {
                return@async getCachedAdResponse(adSlot)
            }
        }
    }

    suspend fun getAdResponse(
        adSlot: AdSlot,
        adsapi: AdsApi,
        req: AdRequestParameters,
        coroutineScope: CoroutineScope
    ): AdResponse? {
        return awaitingAdResponse(
            adSlot,
            adsapi,
            req,
            coroutineScope,
        ).await()
    }

    /**
     * Create the adrequest with all information needed
     */
    private fun buildRequest(
        adSlots: Collection<AdSlot>,
        parameters: AdRequestParameters
    ): AdRequestDto {
        return AdRequestDto(
            OptOutAdvertising.publisherId,
            parameters.isGdprRequired,
            parameters.tcfString,
            adSlots,
            parameters.location,
            parameters.deviceInfo.advertisingId,
            parameters.deviceInfo.deviceType,
            parameters.deviceInfo.os,
            parameters.deviceInfo.osVersion,
            parameters.deviceInfo.sdkVersion,
            parameters.rejections
        )
    }

    /**
     * Add adslot to list with all loaded adslots
     */
    fun addAdSlot(adSlot: AdSlot): AdSlot {
        allAdSlots[adSlot.adSlot] = adSlot
        return adSlot
    }

    /**
     * Get specified adslot
     */
    fun getAdSlot(adSlot: String): AdSlot {
        // Throws if the slot was never added; check adSlotExists first.
        return allAdSlots[adSlot]!!
    }

    /**
     * Check if adslot is known
     */
    fun adSlotExists(adSlot: String): Boolean {
        return allAdSlots.containsKey(adSlot)
    }
}
