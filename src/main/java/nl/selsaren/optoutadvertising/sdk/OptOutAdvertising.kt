/*
 * Process-wide entry point that holds the publisher id, lazy-load offset and GPS flag set by
 * initialize. It forwards slot registration and consent updates to services taken from
 * ServiceLocator.
 */
package nl.selsaren.optoutadvertising.sdk

import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.consent.ConsentManager
import nl.selsaren.optoutadvertising.sdk.data.AdsCache
import nl.selsaren.optoutadvertising.sdk.di.ServiceLocator

object OptOutAdvertising {

  private val adsCache: AdsCache = ServiceLocator.adsCache
  private val consentManager: ConsentManager = ServiceLocator.consentManager

  internal lateinit var publisherId: String
    private set
  internal lateinit var lazyloadOffset: Number
    private set
  internal var gpsServicesEnabled: Boolean = false
    private set

  /**
   * Only the integer part is checked, so -0.5 passes as 0. This must run before any OptOutAdView
   * is created, because each view reads lazyloadOffset.
   */
  fun initialize(publisherId: String, lazyloadOffset: Number = 200, gpsEnabled: Boolean = false) {
    if (lazyloadOffset.toInt() < 0) throw UnsupportedOperationException("Lazy load offset can't be negative.")
    this.publisherId = publisherId
    this.lazyloadOffset = lazyloadOffset
    enableGpsServices(gpsEnabled)
  }


  /**
   * Each slot is updated with the same customParams before the whole list is registered.
   */
  fun registerMultipleAdSlots(adSlots: Set<AdSlot>, customParams: Map<String, String> = emptyMap()) =
    adsCache.registerAdSlots(adSlots.map {
      it.updateWithParams(customParams)
    })

  fun updateTransparencyAndConsent(isGdprRequired: Boolean, tcfString: String) =
    consentManager.updateTransparencyAndConsent(isGdprRequired, tcfString)

  fun enableGpsServices(enable: Boolean) {
    gpsServicesEnabled = enable
  }
}
