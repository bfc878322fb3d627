package nl.selsaren.optoutadvertising.sdk.repository

import android.location.Location

import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.model.DeviceInfo
import nl.selsaren.optoutadvertising.sdk.model.Rejections

/**
 * Pojo to work with all the data of a request
 */
data class AdRequestParameters(
    val adSlot: AdSlot,
    val deviceInfo: DeviceInfo,
    val isGdprRequired: Boolean,
    val tcfString: String,
    val location: Location?,
    val rejections: Rejections
)
