/*
 * Contract for an ad view: configure it with a slot and optionally a maximum size, adjust custom
 * parameters, then load an ad and optionally listen for height changes.
 */
package nl.selsaren.optoutadvertising.sdk

import android.util.Size
import nl.selsaren.optoutadvertising.sdk.config.AdSlot

internal const val debugAdSlot = "debug"

interface AdView {

    fun configure(adSlot: AdSlot)

    fun addCustomParam(key: String, value: String)

    fun removeCustomParam(key: String)

    var parentAdView: OptOutAdView?

    fun configure(adSlot: AdSlot, maxSize: Size)

    fun loadAd(adResultHandler: AdResultHandler? = null)

    fun setOnHeightChangedListener(listener: ((height: Int) -> Unit)?)
}
